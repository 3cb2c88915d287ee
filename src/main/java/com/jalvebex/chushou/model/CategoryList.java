package com.jalvebex.chushou.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Serializing this needs every Comment2 to be Serializable too.
 */
public class CategoryList implements Serializable {
    public ArrayList<Comment2> entries = new ArrayList<Comment2>();
}
