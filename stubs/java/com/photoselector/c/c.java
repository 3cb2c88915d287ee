// Stand-in for the photo picker library's photo model (com.photoselector.c.c, not served): one chosen
// photo, a() being its path (a local file, or a URL for a preview).
package com.photoselector.c;

import java.io.Serializable;

public class c implements Serializable {
	private String originalPath;

	public String a() {
		return originalPath;
	}

	public void a(String originalPath) {
		this.originalPath = originalPath;
	}
}
