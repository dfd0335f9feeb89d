/*
 * Fixes this operation kind's timeout at 1000 and satisfy type at 6, overwriting Operation
 * defaults.
 */
package com.pelvebex.operation;

public abstract class WriteOperation extends Operation{
    public final static int TIME_OUT = 1000;
    public final static int SATISFY_TYPE = 6;

    public WriteOperation(){
        super.TIME_OUT = TIME_OUT;
        super.SATISFY_TYPE = SATISFY_TYPE;
    }
}
