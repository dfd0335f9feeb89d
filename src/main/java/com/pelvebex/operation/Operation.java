/*
 * Base for operations carrying a timeout (default 2000), satisfy type (default -1) and ID;
 * subclasses implement operate.
 */
package com.pelvebex.operation;

public abstract class Operation {
    public int TIME_OUT;
    public int SATISFY_TYPE;
    public String ID;

    public Operation(){
        TIME_OUT = 2000;    //default timeout
        SATISFY_TYPE = -1;
        ID = "";
    }

    protected abstract boolean operate();
}
