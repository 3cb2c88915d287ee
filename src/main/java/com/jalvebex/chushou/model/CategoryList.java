package com.jalvebex.chushou.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Serializing this needs every CategoryEntry to be Serializable too.
 */
public class CategoryList implements Serializable {
    public ArrayList<CategoryEntry> entries = new ArrayList<CategoryEntry>();
}
