package lotus.domino;

/*
 * Base interface for the Domino API proxy class.
 */
public interface Base {
	/**
	 * Frees what the object holds; call once the object is no longer needed.
	 */
	void recycle();
}
