/*
 * Plain holder pairing an integer result code with a message.
 */
package com.sydera.myids.service.actions;

public class ResultData {
    public int code;
    public String message;
}
