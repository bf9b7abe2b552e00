/*
 * Width and height are fixed at construction and only read afterwards.
 */
package com.dorrovo.v3x.camera;

/**
 * A preview size in pixels.
 */
public class PreviewSize {
	private final int width;
	private final int height;

	public PreviewSize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}
}
