package com.norvavio.barking.model.parse;

import com.parse.ParseClassName;
import com.parse.ParseObject;

/**
 * A bar's address, as pointed to by the bar's "address" field.
 */
@ParseClassName("Address")
public class ParseAddress extends ParseObject {

}
