package com.pelnono.guiutils.toolkit;

import java.awt.Image;
import java.net.URL;

import sun.awt.motif.MToolkit;

public class PadToolkit extends MToolkit {
	/** Builds JPEG images through ImageBuilder; other formats use the default toolkit */
	public Image createImage(URL url) {
		// The extension test ignores case, so ".JPG" and ".Jpeg" also go through ImageBuilder.
		if (url.toString().toLowerCase().endsWith(".jpeg")
				|| url.toString().toLowerCase().endsWith(".jpg")
				) {
			ImageBuilder ib = new ImageBuilder("jpeg", url);
			Image img = super.createImage(ib);
			// Width and height of -1 start production at natural size, with no observer.
			super.prepareImage(img, -1, -1, null);
			return img;
		}
		return super.createImage(url);
	}
}
