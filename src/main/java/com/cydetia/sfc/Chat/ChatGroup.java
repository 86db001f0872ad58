/*
 * Parse object subclass registered under the server class name "LBChatGroup".
 */
package com.cydetia.sfc.Chat;

import com.parse.ParseClassName;
import com.cydetia.sfc.Generic.LBParseObject;

@ParseClassName("LBChatGroup")

public class ChatGroup extends LBParseObject {
}
