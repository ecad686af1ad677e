/*
 * One onboarding screen as Gson maps it from JSON, with its navigation targets and options held as
 * raw strings. Plain getters pass each value through nonEmpty, so a missing value or the text
 * "null" in any letter case reads as an empty string. The resolve methods go further and turn a
 * target into a full activity class name or a command. toString lists the non-empty values for
 * logging.
 */
package com.sydera.myids.util;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class OnboardingScreen {
    public static final String COMMAND_PREFIX="command:";
    public static final String COMMAND_EXIT=COMMAND_PREFIX+"exit";
    public static final String COMMAND_FINISH=COMMAND_PREFIX+"finish";
    public static final String NAME_KEY ="name";
    public static final String BACK_KEY ="back";
    public static final String FORWARD_KEY ="forward";
    public static final String SKIP_KEY ="skip";

    public static final String FINISH_KEY ="finish";
    public static final String FAILURE_KEY ="failure";
    public static final String SUCCESS_KEY ="success";
    public static final String METHOD_KEY ="method";
    public static final String ACTIVITY_KEY ="activity";
    public static final String STACK_KEY ="stack";
    public static final String NULL_VALUE = "null";


    @SerializedName("name")
    protected String name;
    @SerializedName("back")
    protected String back;
    @SerializedName("forward")
    protected String forward;
    @SerializedName("skip")
    protected String skip;
    @SerializedName("finish")
    protected String finish;
    @SerializedName("failure")
    protected String failure;
    @SerializedName("success")
    protected String success;
    @SerializedName("method")
    protected String method;
    @SerializedName("activity")
    protected String activity;
    @SerializedName("stack")
    protected String stack;




    private String walkthroughPackage = "com.sydera.myids.ui.walkthrough.";
    private String uiPackage = "com.sydera.myids.ui.";

    /**
     * Empty or "null" gives "". Exit and finish commands are returned unchanged. Any other value
     * gets a package prefix, e.g. "HomeActivity" becomes "com.sydera.myids.ui.HomeActivity".
     */
    private String resolveTarget(String command){
        String result;
        String command_normalized = nonEmpty(command);
        if (command_normalized.length()==0 || command_normalized.compareTo(NULL_VALUE)==0) {
            result = "";
        } else if (command_normalized.compareTo(COMMAND_EXIT)==0){
            result = COMMAND_EXIT;
        } else if (command_normalized.compareTo(COMMAND_FINISH)==0){
            result = COMMAND_FINISH;
        }else{
            // The walkthrough package is used only when activity is exactly "WalkThroughActivity",
            // so back "Intro" on such a screen resolves to
            // "com.sydera.myids.ui.walkthrough.Intro".
            if (this.activity!=null && this.activity.compareTo("WalkThroughActivity")==0)
                result=walkthroughPackage+command_normalized;
            else
                result=uiPackage+command_normalized;
        }


        return result;
    }

    public String getActivityName() {
        return nonEmpty(this.activity);
    }

    public String getBack() {
        return nonEmpty(back);
    }
    public String resolveBack() {
        return resolveTarget(back);

    }
    /**
     * Returns the text after "command:", so "command:exit" gives "exit"; a null, empty or
     * unprefixed value gives an empty string.
     */
    public String stripCommandPrefix(String fullCommand){
        String result="";
        if(fullCommand!=null && fullCommand.length()!=0){
            if (fullCommand.startsWith(COMMAND_PREFIX)){
                result = fullCommand.substring(new String(COMMAND_PREFIX).length());
            }
        }
        return result;

    }

    public String getFailure() {
        return nonEmpty(failure);
    }

    public String getFinish() {
        return nonEmpty(finish);
    }

    public String getForward() {
        return nonEmpty(forward);
    }
    public String resolveForward() {return resolveTarget(forward);}

    public String getMethod() {

        return nonEmpty(method);
    }
    public String getName() {
        return nonEmpty(this.name);
    }

    /**
     * The comparison ignores case, so "NULL" and "Null" also become empty; any other string,
     * including whitespace, is returned unchanged.
     */
    protected String nonEmpty(String value){
        if(value == null || value.compareToIgnoreCase(NULL_VALUE)==0){
           return "";
        } else {
           return value;
        }
    }

    public String getSkip() {
        return nonEmpty(skip);
    }

    public String resolveSkip() {
        return resolveTarget(skip);
    }

    public boolean isStack() {

        // A missing stack value means false; otherwise only "true" in any letter case gives true.
        if (this.stack==null)
            return false;
        return Boolean.parseBoolean(this.stack);
    }

    public String getSuccess() {
        return nonEmpty(success);
    }


    @Override
    public String toString() {
        String result = new String();
        // keys and values must stay in the same order, because the loop pairs them by index and
        // runs over exactly ten entries.
        String keys[] = {NAME_KEY, BACK_KEY, FORWARD_KEY,SKIP_KEY, FINISH_KEY, FAILURE_KEY, SUCCESS_KEY, METHOD_KEY, ACTIVITY_KEY,STACK_KEY };
        ArrayList<String> values = new ArrayList<String>();
        values.add(this.getName());
        values.add(this.resolveBack());
        values.add(this.resolveForward());
        values.add(this.resolveSkip());
        values.add(this.getFinish());
        values.add(this.getFailure());
        values.add(this.getSuccess());
        values.add(this.getMethod());
        values.add(this.getActivityName());
        values.add(String.valueOf(this.isStack()));

        for (int i = 0; i < 10; i++) {
            String k = keys[i];
            String v = values.get(i);
            // Empty values are skipped; the stack entry always prints because it is "true" or
            // "false".
            if (v.length()>0)
                result+= k+": "+v+"\r\n";
        }

        // Back is printed a second time with its command prefix removed; this part is empty unless
        // back starts with "command:".
        result += "back command: " + stripCommandPrefix(this.getBack());
        return result;
    }


}
