/*
 * Onboarding configuration as Gson parses it from JSON: an ordered list of screens plus four
 * display flags. Screens are looked up by name, by position or by activity name. A cursor
 * (currentIndex) steps through them: advance may move it one past the last screen, which
 * isFinished reports, and goBack stops at zero.
 */
package com.sydera.myids.util;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class OnboardingConfig {


    @SerializedName("OnboardingScreens")
    private ArrayList<OnboardingScreen> screens = new ArrayList<OnboardingScreen>();

    /**
     * The flags default to true, and a parsed object keeps that value for any key missing from the
     * JSON when Gson builds it through the no-argument constructor.
     */
    @SerializedName("ShowOnboardScreens")
    private boolean showOnboardScreens = true;

    @SerializedName("ShowSplashScreen")
    private boolean showSplashScreen = true;

    @SerializedName("ShowWalkthrough")
    private boolean showWalkthrough = true;

    @SerializedName("ShowTDMOverlay")
    private boolean showTdmOverlay = true;

    /**
     * Index of the current screen.
      */

    private int currentIndex = 0;

    /**
     * Returns the first screen whose name equals the given one exactly, or null if none does; a
     * null name throws NullPointerException from compareTo once any screen is checked.
     */
    private OnboardingScreen findScreenByName(String name){
        OnboardingScreen result = null;
        for (OnboardingScreen screen : screens) {
            if (screen.getName().compareTo(name)==0)
            {
                result = screen;
                break;
            }
        }
        return result;
    }

    public int getScreenCount() {
        return screens.size();
    }

    public OnboardingScreen getCurrentScreen(){
        // Clamping writes back into currentIndex, so after advance has reached the end, this call
        // moves the cursor to the last screen and isFinished turns false again. With no screens
        // the index becomes -1 and get throws IndexOutOfBoundsException.
        if (currentIndex < 0) currentIndex = 0;
        if (currentIndex >= screens.size()) currentIndex = screens.size()-1;
        return screens.get(currentIndex);
    }

    public OnboardingScreen getFirstScreen(){
        OnboardingScreen screen = null;
        // Unlike getCurrentScreen, this method and getScreen return null instead of throwing when
        // the position is out of range.
        if(screens.size()>=1){
            screen = screens.get(0);
        }
        return screen;
    }

    public OnboardingScreen findScreen(String name){
        return findScreenByName(name);
    }

    public OnboardingScreen getScreen(int index){
        OnboardingScreen screen = null;
        if(index>=0 && index<screens.size()){
            screen =  screens.get(index);
        }
        return screen;
    }

    public String getForwardTarget(String name){
        OnboardingScreen screen = findScreenByName(name);
        if(screen!=null){
            return screen.getForward();
        }
        return null;
    }


    public ArrayList<OnboardingScreen> getWalkthroughScreens(){
        ArrayList<OnboardingScreen> result = new ArrayList();
        for(OnboardingScreen screen:screens){
            // A substring match on the normalized activity name; the result keeps the screens in
            // their configured order.
            if(screen.getActivityName().contains("WalkThroughActivity")){
                result.add(screen);
            }
        }
        return result;
    }
    /**
     * Advances to the next screen.
     */
    public void advance(){
        // Lets currentIndex reach screens.size(), one past the last screen, which isFinished
        // treats as done.
        if(currentIndex < screens.size()) currentIndex++;
    }

    /**
     * Returns to the previous screen.
     */
    public void goBack(){
        if (currentIndex > 0) currentIndex--;

    }

    /**
     * Indicates the current index has moved past the last screen
     * @return boolean
     */
    public boolean isFinished(){
        if (currentIndex >= screens.size()) {
            return true;
        } else {
            return false;
        }

    }
    public boolean isShowOnboardScreens(){
        return showOnboardScreens;
    }

    public boolean isShowSplashScreen(){
        return showSplashScreen;
    }

    public boolean isShowTdmOverlay(){return showTdmOverlay;}

    public boolean isShowWalkthrough(){
        return showWalkthrough;
    }



    @Override
    public String toString() {
        String str = new String();
        str="Show Navigation: "+(this.showOnboardScreens?"TRUE":"FALSE")+"\r\n";
        str+="Show Walkthrough: "+(this.showWalkthrough?"TRUE":"FALSE")+"\r\n";
        str+="Show TDMOverlay: "+(this.showTdmOverlay?"TRUE":"FALSE")+"\r\n";
        str+="Show Splash    : "+(this.showSplashScreen?"TRUE":"FALSE")+"\r\n---------------------------------------------------\n";
        for (OnboardingScreen screen : screens) {
            str+=screen.toString()+"\r\n";
            str+="---------------------------------------------------\r\n";
        }

        return str;
    }
}
