/*
 * Small replacement of lib_zxing's CodeUtils: the keys and value of a scan result's extras, as
 * this app reads them.
 */
package com.uuzuche.lib_zxing.activity;

public class CodeUtils {

    public static final String RESULT_TYPE = "result_type";
    public static final String RESULT_STRING = "result_string";
    public static final int RESULT_SUCCESS = 1;
}
