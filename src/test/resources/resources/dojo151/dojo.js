var dojo = {version: "1.5.1"};
