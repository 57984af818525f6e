package com.allalin.allalin;

// A cell size in dp, as given by CellSizeCalculator.calculate.
public final class Size {
	private final double width;
	private final double height;
	
	Size(double width, double height) {
		this.width = width;
		this.height = height;
	}
	
	public double getWidth() { return width; }
	public double getHeight() { return height; }
}
