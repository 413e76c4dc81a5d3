/*
 * Parses a fetched page: parse stores the raw response in mWebData. When a start marker was given,
 * it also fills mFunctionNameList with up to two snippets that follow that marker, searched after
 * newlines and spaces are stripped. Callers read both public fields after parse has run.
 */
package com.drarenex.statussaver.player.entity;

import com.drarenex.statussaver.volley.IVideoMeta;

import java.util.ArrayList;

public class WebPageDataDownloader implements IVideoMeta {

    public ArrayList<String> mFunctionNameList;
    public String mWebData;

    private final String mFunctionStartString;
    private final String mFunctionEndString;

    public WebPageDataDownloader(String functionStartString, String functionEndString) {
        this.mFunctionStartString = functionStartString;
        this.mFunctionEndString = functionEndString;
    }

    @Override public boolean parse(String response) {
        mWebData = response;
        // Without a start marker mFunctionNameList is not assigned here and keeps its previous
        // value, null on a fresh instance.
        if (mFunctionStartString != null) {
            // Whitespace is removed before searching, so the markers only match if they are
            // written without spaces or newlines.
            String data = response.replaceAll("\n", "").replaceAll(" ", "");
            String startS = mFunctionStartString;
            // Without an end marker each snippet ends at the first ")" after its start.
            String endS = mFunctionEndString == null ? ")" : mFunctionEndString;
            int index = data.indexOf(startS);
            mFunctionNameList = new ArrayList<String>();
            int count = 0;
            // Collect at most two function bodies between the start and end markers
            while (index > -1 && count < 2) {
                int endIndex = data.indexOf(endS, index);
                if (endIndex > index) {
                    int end = endIndex + endS.length();
                    // Snippets drop the start marker but keep the end marker. For example, start
                    // "f(" on "f(1)f(2)" gives "1)" (substring 2..4) and then "2)" (substring
                    // 6..8).
                    String functionBody = data.substring(index + startS.length(), end);
                    mFunctionNameList.add(functionBody);
                    index = end;
                } else {
                    // A start with no end marker after it stops parsing and keeps only the
                    // snippets gathered so far.
                    return false;
                }
                count++;
                index = data.indexOf(startS, index);
            }
        }
        return false;
    }
}
