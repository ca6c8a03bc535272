/*
 * Tests whether a non-null string is the four-character text "null"; a null reference throws from
 * equals.
 */
package com.example.decode.shakereport.util;

public class StringUtils {

    public static boolean checkStringEqNull(String string){

        if(string.equals("null")){
            return true;
        }else{
            return false;
        }
    }
}
