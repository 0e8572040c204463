/*
 * Plain holder for two server strings and a test-environment flag. It is filled through the
 * all-fields constructor or through the empty constructor plus setters. Nothing is checked, so
 * unset strings stay null and the flag stays false.
 */
package com.ralvenex.uniteidentityprovider.models;

public class Servers {

    private String mUniteAM;
    private String mAxess;
    private boolean mTestEnvironment;


    public Servers()
    {

    }

    public String getAxess() {
        return mAxess;
    }

    public String getUniteAM() {
        return mUniteAM;
    }

    public boolean ismTestEnvironment() {
        return mTestEnvironment;
    }

    public void setAxess(String axess) {
        this.mAxess = axess;
    }

    public void setUniteAM(String UniteAM) {
        this.mUniteAM = UniteAM;
    }

    public void setmTestEnvironment(boolean TestEnvironment) {
        this.mTestEnvironment = TestEnvironment;
    }

    public Servers(String mUniteAM, String mAxess, boolean testEnvironment) {
        this.mUniteAM = mUniteAM;
        this.mAxess = mAxess;
        this.mTestEnvironment = testEnvironment;
    }

}
