/*
 * Callback that delivers a parsed WebParseLogic, or the exception raised while obtaining it.
 */
package com.drarenex.statussaver.config.listener;

import com.drarenex.statussaver.config.entity.WebParseLogic;

public interface IOnWebParseLogicListener
{
    void onWebParseLogicObtained(WebParseLogic webParseLogic);
    void onWebParseLogicError(Exception e);
}
