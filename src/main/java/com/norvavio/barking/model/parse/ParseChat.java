/*
 * Binds the Parse "Chat" class. Callers read and set its keys through generic ParseObject methods.
 */
package com.norvavio.barking.model.parse;

import com.parse.ParseClassName;
import com.parse.ParseObject;

@ParseClassName("Chat")
public class ParseChat extends ParseObject {

}
