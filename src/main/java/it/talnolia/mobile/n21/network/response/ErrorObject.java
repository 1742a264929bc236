/*
 * Error body. The no-argument constructor leaves code 0 and msg null; the String constructor sets
 * only msg, and code stays 0.
 */
package it.talnolia.mobile.n21.network.response;

/**
 * Error body of any non-2xx answer: {"code":..,"msg":..}.
 */
public class ErrorObject
{

    private int code;
    private String msg;

    public ErrorObject()
    {
    }

    public ErrorObject(String msg)
    {
        this.msg = msg;
    }

    public int getCode()
    {
        return code;
    }

    public String getMsg()
    {
        return msg;
    }
}
