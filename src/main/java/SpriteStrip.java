/*
 * Treats a PixelImage as a grid of equal cells, either to draw one selected cell or to print text
 * by mapping each character to a cell through glyphs. setIndex turns a cell number into a source
 * position, which draw blits at originX, originY. drawText instead uses originX, originY as the
 * grid's corner inside the bitmap. drawAt refills the bitmap from another image and tints it, and
 * skips the work when given the same three colour values as last time.
 */
import javax.microedition.lcdui.Graphics;

public class SpriteStrip {
	/**
	 * Characters in cell order: the character at position k is drawn from cell k.
	 */
	String			glyphs;
	public int		originX;
	public int		originY;
	public int		tint;
	public PixelImage	bitmap;
	public short	startX;
	public short	startY;
	/**
	 * Source position in the bitmap of the selected cell; drawAt also stores its third colour
	 * value in curX.
	 */
	public short	curX;
	public short	curY;
	public byte		index;
	public byte		count;
	public byte		cellWidth;
	public byte		cellHeight;
	public byte		columns;
	public byte		rows;

	public SpriteStrip() {}

	public SpriteStrip( PixelImage bit, String glyphs, int startX, int startY, int cols, int rows )
	{
		this.bitmap = bit;
		this.glyphs = glyphs;
		this.startY = (short) startY;
		this.startX = (short) startX;
		this.curX = this.startX;
		this.columns = (byte) cols;
		this.rows = (byte) rows;
		this.count = (byte) ( this.columns * this.rows );
		// Integer division drops leftover pixels; a 100-wide bitmap with 3 columns gives 33-pixel
		// cells.
		this.cellWidth = (byte) ( this.bitmap.width / this.columns );
		this.cellHeight = (byte) ( this.bitmap.height / this.rows );
		this.setIndex( 0 );
		this.tint = 0;
	}

	public void dispose()
	{
		this.glyphs = null;
		this.bitmap.releasePixels();
		this.bitmap = null;
	}

	public void setIndex( int i )
	{
		// An index outside 0..count-1 falls back to cell 0.
		if ( i >= 0 && i < this.count ) this.index = (byte) i;
		else this.index = 0;
		// With 4 columns, index 6 is row 1, column 2, so the cell sits one cellHeight and two
		// cellWidths from the start.
		int row = this.index / this.columns;
		this.curY = (short) ( this.startY + row * this.cellHeight );
		this.curX = (short) ( this.startX + ( this.index - row * this.columns ) * this.cellWidth );
	}

	public void draw( Graphics g )
    {
        // tint is passed as the drawPixels manipulation value.
        bitmap.drawRegion(g, curX, curY, originX, originY, cellWidth, cellHeight, tint);
    }

	public void drawAt( PixelImage bit, int newX, int newY, int startX, int startY, int cols )
	{
		// The last three colour values are kept in startX, startY and curX, so a repeat call does
		// no copy or tint.
		if ( this.startX == startX && this.startY == startY && this.curX == cols ) return;
		int w = this.cellWidth * this.columns;
		int h = this.cellHeight * this.rows;
		this.startX = (short) startX;
		this.startY = (short) startY;
		this.curX = (short) cols;
		this.bitmap.copyFrom( bit, newX, newY );
		// Using white as the reference colour makes tintPixels scale each opaque pixel by the
		// given colour.
		this.bitmap.tintPixels( this.startX, this.startY, this.curX, 255, 255, 255 );
	}

	public void drawText( Graphics g, String txt, int startX, int startY )
	{
		for ( int t = 0; t < txt.length(); ++t )
		{
			int glyph;
			// find the cell holding this character
			for ( glyph = 0; glyph < this.glyphs.length() && this.glyphs.charAt( glyph ) != txt.charAt( t ); ++glyph );
			if ( glyph < this.glyphs.length() )
			{
				int j = glyph / this.columns;
				this.bitmap.drawRegion( g, this.originX + ( glyph - j * this.columns ) * this.cellWidth, this.originY + j * this.cellHeight,
		                              startX, startY, this.cellWidth, this.cellHeight, 0 );
			}
			// A character missing from glyphs draws nothing but still moves the pen one cell
			// width.
			startX += this.cellWidth;
		}
	}

}
