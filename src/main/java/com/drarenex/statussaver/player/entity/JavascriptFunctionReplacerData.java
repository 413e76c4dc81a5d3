/*
 * Finds up to five function calls in a fetched page and injects a script that passes one of them
 * to window.LIVEVIDEOLOADER.parseVideoLink. The script is placed ahead of a marker in the page.
 * parse must run first: until then getWebData and getFunctionNameList return null.
 */
package com.drarenex.statussaver.player.entity;

import com.drarenex.statussaver.volley.IVideoMeta;

import java.util.ArrayList;

public class JavascriptFunctionReplacerData implements IVideoMeta {
    private final String mSearchStart;
    private final String mSerachEnd;
    private String mReplaceKey;
    private String mWebData;
    private ArrayList<String> mFunctionNameList;
    private int mIndex;
    private final String mScriptText;

    private final static String PLACEHOLDER_TO_FUNCTION = "%%funcplacehold%%";

    /**
     * A null marker falls back to a default: "</body>" for the insertion point here, and in parse
     * "\"file\":" for the start and ")" for the end.
     */
    public JavascriptFunctionReplacerData(String funcIDSearchString,String funcIDEndString, String replaceAheadOf,String script,int indexOfFunctionToUse){

        mSearchStart = funcIDSearchString;
        mSerachEnd = funcIDEndString;

        mReplaceKey = replaceAheadOf == null ? "</body>" : replaceAheadOf;
        mIndex = indexOfFunctionToUse;
        mScriptText = script;
    }

    @Override
    public boolean parse(String webData) {
        mWebData = webData;

        // The search runs on a copy with newlines and spaces removed, so captured calls contain no
        // spaces, while the injection is applied to the original text kept in mWebData.
        webData = webData.replaceAll("\n","");
        webData = webData.replaceAll(" ","");

        String startSearchString = mSearchStart == null ? "\"file\":" : mSearchStart;
        String endString = mSerachEnd == null ? ")" : mSerachEnd;

        int startIndex = webData.indexOf(startSearchString);
        int endIndex = 0;


        int counter = 0;

        ArrayList<String> funList = new ArrayList<>();

        // Collect at most five function calls found between the start and end markers
        while (startIndex > -1 && counter < 5){

            // The captured text runs from just after the start marker up to and including the end
            // marker: in "file":atob(x), with the default markers it is atob(x). Scanning resumes
            // after the end marker, and a missing end marker stops the loop.
            endIndex = webData.indexOf(endString,startIndex);
            if(endIndex > startIndex) {
                funList.add(webData.substring(startIndex + startSearchString.length(), endIndex + endString.length()));
                startIndex = webData.indexOf(startSearchString,endIndex + endString.length());
                counter++;
            }
            else {
                break;
            }

        }

        // When nothing was found or mIndex is past the end of the list, the page stays unchanged
        // and the function list stays null.
        if(!funList.isEmpty() && funList.size() > mIndex){
            mFunctionNameList = funList;

            String function = funList.get(mIndex);

            String result = "<script>window.LIVEVIDEOLOADER.parseVideoLink(" + function + ")</script>";

            if(mScriptText != null && !mScriptText.trim().isEmpty()){
                // A custom script replaces the default one; every placeholder in it is swapped for
                // the chosen call, taken as plain text.
                result = mScriptText.replace(PLACEHOLDER_TO_FUNCTION,function);
            }

            // String.replace inserts the script before every occurrence of the marker; a page
            // without the marker is left as it was.
            mWebData = mWebData.replace(mReplaceKey,result + mReplaceKey);
        }

        return false;
    }

    public String getWebData() {
        return mWebData;
    }

    public ArrayList<String> getFunctionNameList(){
        return mFunctionNameList;
    }
}
