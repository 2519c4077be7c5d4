/*
 * Text fields of one weather alert, shown by the alert list and detail screens.
 */
package com.draveno.android;

public class WxAlert {

    public String type;
    public String title;
    public String area;
    public String bulletin;
    public String instruction;
}
