/*
 * A runtime exception that keeps its own cause field and adds that cause to its message and stack
 * trace. For example, message "load failed" with a cause whose message is "timeout" reads "load
 * failed: timeout".
 */
package com.quavilor;

public class QuavilorException extends java.lang.RuntimeException {
    private static final long serialVersionUID = 1L;
    private Throwable cause;

    public QuavilorException(String message) {
        super(message);

    }

    public QuavilorException(String message, Throwable cause) {
        super(message);
        this.cause = cause;
    }

    public String getMessage(){
        String answer;
        if(cause != null){
            answer = super.getMessage() + ": " + cause.getMessage();
        } else {
            answer = super.getMessage();
            if(answer == null){
                // With no cause and a null message, the class name is reported so the message is
                // never null.
                answer = getClass().getName();
            }
        }
        return answer;
    }

    public void printStackTrace() {
        super.printStackTrace();
        if(cause != null){
            System.err.println( "Caused by: " );
            cause.printStackTrace();
        }

    }

    public Throwable getCause() {
        return cause;
    }
}
