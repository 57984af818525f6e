package com.allalin.allalin;

// Sizes the cells of a browse grid (TWXBrowseCollectionViewLayoutAdapter). In a vertical grid the
// columns share the width: unit = (width - left - right padding - (columns - 1) * horizontal spacing) / columns;
// a cell is colSpan units plus the spacings between them wide, and rowHeight * rowSpan plus the spacings
// between its rows high. A horizontal grid is the same with the axes swapped.
public final class CellSizeCalculator {
	private final boolean horizontal;
	private final long numberOfColumns;
	private final long width;
	private final long height;
	private final double paddingTop;
	private final double paddingRight;
	private final double paddingBottom;
	private final double paddingLeft;
	private final double spacingHorizontal;
	private final double spacingVertical;
	
	// The fifth argument is always 0 at the caller and its meaning is unknown; it is not used.
	public CellSizeCalculator(String scrollDirection, long numberOfColumns, long width, long height, long unused, double paddingTop, double paddingRight, double paddingBottom, double paddingLeft, double spacingHorizontal, double spacingVertical) {
		this.horizontal = scrollDirection.equalsIgnoreCase("horizontal");
		this.numberOfColumns = numberOfColumns;
		this.width = width;
		this.height = height;
		this.paddingTop = paddingTop;
		this.paddingRight = paddingRight;
		this.paddingBottom = paddingBottom;
		this.paddingLeft = paddingLeft;
		this.spacingHorizontal = spacingHorizontal;
		this.spacingVertical = spacingVertical;
	}
	
	public Size calculate(double colSpan, double rowSpan, long rowHeight) {
		if (horizontal) {
			double unit = (height - paddingTop - paddingBottom - (numberOfColumns - 1) * spacingVertical) / numberOfColumns;
			return new Size(rowHeight * rowSpan + (rowSpan - 1) * spacingHorizontal, colSpan * unit + (colSpan - 1) * spacingVertical);
		}
		double unit = (width - paddingLeft - paddingRight - (numberOfColumns - 1) * spacingHorizontal) / numberOfColumns;
		return new Size(colSpan * unit + (colSpan - 1) * spacingHorizontal, rowHeight * rowSpan + (rowSpan - 1) * spacingVertical);
	}
}
