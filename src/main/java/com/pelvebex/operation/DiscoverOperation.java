/*
 * Fixes this operation kind's timeout at 1000 and satisfy type at 3, overwriting Operation's
 * defaults.
 */
package com.pelvebex.operation;

public abstract class DiscoverOperation extends Operation{
    public final static int TIME_OUT = 1000;
    public final static int SATISFY_TYPE = 3;

    public DiscoverOperation(){
        super.TIME_OUT = TIME_OUT;
        super.SATISFY_TYPE = SATISFY_TYPE;
    }
}
