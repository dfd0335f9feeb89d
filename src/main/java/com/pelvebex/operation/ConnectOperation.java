/*
 * Fixes this operation kind's timeout at 1000 and satisfy type at 1, overwriting Operation's
 * defaults.
 */
package com.pelvebex.operation;

public abstract class ConnectOperation extends Operation{
    public final static int TIME_OUT = 1000;
    public final static int SATISFY_TYPE = 1;

    public ConnectOperation(){
        // super.TIME_OUT names the inherited instance field, which the static constant here hides.
        super.TIME_OUT = TIME_OUT;
        super.SATISFY_TYPE = SATISFY_TYPE;
    }
}
