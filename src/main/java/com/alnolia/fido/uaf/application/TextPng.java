/*
 * Renders text into an in-memory image and encodes it as PNG bytes, which can also be saved to a
 * file. The constructor checks PNG-style header values (bit depth, compression, filter, interlace,
 * colour type) and builds a BufferedImage whose colour model matches them: a palette model for
 * indexed colour and a component model otherwise. drawString then paints the background, wraps the
 * text by paragraph and by width, and centres the lines vertically. encodePNG hands the image, the
 * chosen bit depth and the interlacing to the xmlgraphics PNG encoder. Font and margin setters
 * take effect only if they are called before drawString, and drawString must run before encodePNG
 * for the text to appear.
 */
package com.alnolia.fido.uaf.application;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.RenderingHints;
import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.font.FontRenderContext;
import java.awt.font.LineBreakMeasurer;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.IndexColorModel;
import java.awt.image.WritableRaster;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.util.ArrayList;

import org.apache.xmlgraphics.image.codec.png.PNGEncodeParam;
import org.apache.xmlgraphics.image.codec.png.PNGImageEncoder;

public class TextPng {
	/**
	 * Separator drawString uses to split text into paragraphs; being public and static, changing
	 * it affects every instance.
	 */
	public static String newline = System.getProperty("line.separator");
	/**
	 * Colours used by drawString for any non-indexed image, read at call time; indexed images take
	 * theirs from the palette instead.
	 */
	public static Color defaultBackgroundColor = Color.WHITE;
	public static Color defaultFontColor = Color.BLACK;
	
	/**
	 * PNG colour-type codes; val is the byte the constructor receives and compares against.
	 */
	public static enum ColorType {
		Greyscale((byte) 0),
		Truecolour((byte) 2),
		Indexedcolour((byte) 3),
		GreysacleWithAlpha((byte) 4),
		TruecolourWithAlpha((byte) 6);

		public final byte val;

		ColorType(int c) {
			val = (byte) c;
		}

		/**
		 * Maps a raw code to its constant; any code other than 0, 2, 3, 4 or 6, negatives
		 * included, throws IllegalArgumentException.
		 */
		public static ColorType getInstance(int colorType) {
			if(colorType == 0) {
				return Greyscale;
			}
			else if(colorType == 2) {
				return Truecolour;
			}
			else if(colorType == 3) {
				return Indexedcolour;
			}
			else if(colorType == 4) {
				return GreysacleWithAlpha;
			}
			else if(colorType == 6) {
				return TruecolourWithAlpha;
			}
			else {
				throw new IllegalArgumentException("illegal colorType : " + colorType);
			}
		}
		
		/**
		 * Depths 1, 2 and 4 pass only for Greyscale and Indexedcolour, 8 passes for every type,
		 * and 16 passes for every type except Indexedcolour; anything else fails.
		 */
		public boolean isAllowedBitDepth(byte depth) {
			if( 	((depth == 1) || (depth == 2) || (depth == 4))
					&& ((this.val == Greyscale.val) || (this.val == Indexedcolour.val)) ) {
				return true;
			}

			if((depth == 8)) {
				return true;
			}

			if((depth == 16) && (this.val != Indexedcolour.val)) {
				return true;
			}

			return false;
		}
	}

	/**
	 * Only Deflate exists, and the constructor rejects any other compression byte.
	 */
	public static enum CompressionMethod {
		Deflate((byte) 0);

		public final byte val;

		CompressionMethod(int c) {
			val = (byte) c;
		}
	}

	/**
	 * The constructor accepts only None, rejects codes 1 to 4 as unsupported and rejects anything
	 * else as illegal.
	 */
	public static enum FilterType {
		None((byte) 0),
		Sub((byte) 1),
		Up((byte) 2),
		Average((byte) 3),
		PAETH((byte) 4);

		public final byte val;

		FilterType(int c) {
			val = (byte) c;
		}
	}

	/**
	 * Adam7 turns on interlacing in encodePNG; Null leaves the encoder default.
	 */
	public static enum InteraceMethod {
		Null((byte) 0),
		Adam7((byte) 1);

		public final byte val;

		InteraceMethod(int c) {
			val = (byte) c;
		}
	}
	
	/**
	 * Face names of every font in the local graphics environment, filled once at class load;
	 * setFontName checks names against this list.
	 */
	public static ArrayList<String> supportedFonts = new ArrayList<String>();
	static {
		GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
		Font[] allFonts = ge.getAllFonts();
		for(Font font : allFonts) {
			supportedFonts.add(font.getFontName());
		}
	}
	
	/**
	 * Horizontal margins in pixels; drawString clips to, and wraps within, the width between them.
	 */
	private int leftMargin = 10;
	private int rightMargin = 10;
	/**
	 * The default is assigned directly, so it never goes through the supportedFonts check that
	 * setFontName applies.
	 */
	private String fontName = "Sans-serif";
	private int fontStyle = Font.PLAIN;
	private int fontSize = 30;
	/**
	 * Header values kept for drawing and encoding; the constructor replaces these defaults with
	 * its checked arguments.
	 */
	private byte bitDepth = (byte) 8;
	private byte compression = CompressionMethod.Deflate.val;
	private byte filter = FilterType.None.val;
	private byte interlace = InteraceMethod.Null.val;
	/**
	 * Target of drawString and source of encodePNG, created once by the constructor.
	 */
	BufferedImage image = null;

	/**
	 * Checks compression, then filter, then interlace, then colour type, then the depth for that
	 * type, throwing IllegalArgumentException at the first bad value, then allocates a blank width
	 * by height image. The palette arrays are read only for colour type 3 and may be null
	 * otherwise.
	 */
	public TextPng(int width,
			int height,
			byte bitDepth,
			byte compression,
			byte filter,
			byte interlace,
			byte colorType,
			byte[] reds,
			byte[] greens,
			byte[] blues) {
		// Stored before any check; if a later check throws, the instance is never returned, so the
		// value is never seen.
		this.bitDepth = bitDepth;

		if(compression != CompressionMethod.Deflate.val) {
			throw new IllegalArgumentException("illegal compression type : " + compression);
		}
		else {
			this.compression = compression;
		}

		if((filter == FilterType.Sub.val)
				|| (filter == FilterType.Up.val)
				|| (filter == FilterType.Average.val)
				|| (filter == FilterType.PAETH.val)) {
			throw new IllegalArgumentException("unsupported filter type : " + filter);
		}
		else if(filter == FilterType.None.val) {
			this.filter = filter;
		}
		else {
			throw new IllegalArgumentException("illegal filter type : " + filter);
		}

		if((interlace == InteraceMethod.Null.val)
				|| (interlace == InteraceMethod.Adam7.val)) {
			this.interlace = interlace;
		}
		else {
			throw new IllegalArgumentException("illegal interlace value : " + interlace);
		}

		// Sample size for the component model: 8 bits for every depth except 16, so greyscale at
		// depth 1, 2 or 4 still gets 8-bit samples and the lower depth reaches only the encoder in
		// encodePNG.
		int bits = 8;
		// raster transfer type: byte samples, or ushort samples for 16-bit depth
		int transferType = 0;
		if(bitDepth == 16) {
			bits = 16;
			transferType = 1;
		}

		// This colour space is passed only to the component model; the palette model built for
		// indexed colour does not take it.
		int space = ColorSpace.CS_GRAY;
		if((colorType == ColorType.Truecolour.val)
				|| (colorType == ColorType.Indexedcolour.val)) {
			space = ColorSpace.CS_sRGB;
		}
		else if(colorType == ColorType.Greyscale.val) {
			space = ColorSpace.CS_GRAY;
		}
		else if(colorType == ColorType.GreysacleWithAlpha.val) {
			space = ColorSpace.CS_GRAY; 
		}
		else if(colorType == ColorType.TruecolourWithAlpha.val) {
			space = ColorSpace.CS_sRGB;
		}
		else {
			throw new IllegalArgumentException("illegal colorType : " + colorType);
		}

		// The chain above has already rejected unknown codes, so getInstance cannot throw here;
		// this check rejects mismatched pairs, for example Truecolour at depth 4 or Indexedcolour
		// at depth 16.
		if(!ColorType.getInstance(colorType).isAllowedBitDepth(bitDepth)) {
			throw new IllegalArgumentException("incompatible with : " + colorType);
		}

		boolean hasAlpha = true;
		// One entry per channel, each set to bits: 3 for Truecolour and Indexedcolour, 2 for grey
		// plus alpha, 4 for RGBA, 1 for plain grey.
		int[] bitPerPixelByChannels = null;
		if(colorType == ColorType.Truecolour.val
				|| colorType == ColorType.Indexedcolour.val) {
			bitPerPixelByChannels = new int[3];
		}
		else if(colorType == ColorType.GreysacleWithAlpha.val) {
			bitPerPixelByChannels = new int[2];
		}
		else if(colorType == ColorType.TruecolourWithAlpha.val) {
			bitPerPixelByChannels = new int[4];
		}
		else {
			bitPerPixelByChannels = new int[1];
		}
		for(int i=0;i<bitPerPixelByChannels.length;i++) {
			bitPerPixelByChannels[i] = bits;
		}

		// Alpha is on only for colour types 4 and 6; drawString relies on this to skip the
		// background fill for those images.
		if(!(colorType == ColorType.GreysacleWithAlpha.val)
				&& !(colorType == ColorType.TruecolourWithAlpha.val)) {
			hasAlpha = false;
		}

		int transparency = Transparency.OPAQUE;

		ColorSpace colorSpace = ColorSpace.getInstance(space);

		ColorModel colorModel = null;
		// The palette arrays must be non-null and of equal length; their length becomes the map
		// size and bitDepth the bits per pixel, e.g. depth 2 with four entries.
		if(colorType == ColorType.Indexedcolour.val) {
			if((reds == null) || (greens == null) || (blues == null)
					|| (reds.length != greens.length) || (greens.length != blues.length)) {
				throw new IllegalArgumentException("illegal indexed colour");
			}

			colorModel = new IndexColorModel(bitDepth,
					reds.length,
					reds,
					greens,
					blues);
		}
		else {
			colorModel = new ComponentColorModel(colorSpace,
					bitPerPixelByChannels,
					hasAlpha,
					false,
					transparency,
					transferType);
		}

		// The image's raster is a fresh compatible raster into which this new raster is copied;
		// both start zero-filled, so every pixel begins at sample value 0: palette index 0 for
		// indexed images, and black, or fully transparent where alpha exists, for the others.
		WritableRaster tmpRaster = colorModel.createCompatibleWritableRaster(width, height);

		WritableRaster raster = tmpRaster.createCompatibleWritableRaster();
		raster.setDataElements(0, 0, tmpRaster);

		image = new BufferedImage(colorModel,
				raster,
				colorModel.isAlphaPremultiplied(),
				null);
	}

	public void setLeftMargin(int leftMargin) {
		this.leftMargin = leftMargin;
	}

	public int getLeftMargin() {
		return leftMargin;
	}

	public void setRightMargin(int rightMargin) {
		this.rightMargin = rightMargin;
	}

	public int getRightMargin() {
		return rightMargin;
	}

	/**
	 * Accepts a name only if it equals an installed face name, ignoring case, and stores the
	 * spelling as passed; an unmatched or null name throws IllegalArgumentException and leaves the
	 * previous font in place.
	 */
	public void setFontName(String fontName) {
		boolean supported = false;
		for(String name : supportedFonts) {
			if(name.equalsIgnoreCase(fontName)) {
				supported = true;
				break;
			}
		}
		if(!supported) {
			throw new IllegalArgumentException("unsupported font : " + fontName);
		}
		this.fontName = fontName;
	}

	public String getFontName() {
		return fontName;
	}

	/**
	 * Style and size are stored without checks and are used only when the next drawString builds
	 * its Font.
	 */
	public void setFontStyle(int fontStyle) {
		this.fontStyle = fontStyle;
	}

	public int getFontStyle() {
		return fontStyle;
	}

	public void setFontSize(int fontSize) {
		this.fontSize = fontSize;
	}

	public int getFontSize() {
		return fontSize;
	}

	/**
	 * Paints content onto the image in a fixed order: background, clip, antialiasing, colour and
	 * font, then line layout, then drawing. On opaque models each call repaints the background
	 * first and erases earlier text; images with alpha keep what earlier calls drew.
	 */
	public void drawString(String content) {
		Graphics2D g2d = image.createGraphics();
		
		Color fontColor = defaultFontColor;
		Color backgroundColor = defaultBackgroundColor;
		// Indexed images draw text with palette entry 0 and fill the background with the last
		// entry, e.g. a two-entry black and white palette gives black text on white.
		if(image.getColorModel() instanceof IndexColorModel) {
			IndexColorModel icm = (IndexColorModel) image.getColorModel();
			int mapSize = icm.getMapSize();
			byte[] reds = new byte[mapSize];
			byte[] greens = new byte[mapSize];
			byte[] blues = new byte[mapSize];
			icm.getReds(reds);
			icm.getGreens(greens);
			icm.getBlues(blues);
			// Java bytes are signed, so the mask turns (byte) 0xFF from -1 back into 255 before it
			// goes into the Color.
			Color colorAt0 = new Color(reds[0] & 0xFF, greens[0] & 0xFF, blues[0] & 0xFF);
			Color colorAt2exp0 = new Color(reds[mapSize-1] & 0xFF, greens[mapSize-1] & 0xFF, blues[mapSize-1] & 0xFF);
			fontColor = colorAt0;
			backgroundColor = colorAt2exp0;
		} 
		
		// Images with alpha skip the fill, so untouched pixels keep their zero samples and stay
		// fully transparent.
		if(!image.getColorModel().hasAlpha()) {
			g2d.setColor(backgroundColor);
			g2d.fillRect(0, 0
					, image.getWidth(), image.getHeight());
		}

		// Clips drawing to the band between the margins, e.g. a 200-pixel-wide image with 10-pixel
		// margins leaves x from 10 to 190, a 180-pixel band.
		g2d.setClip(leftMargin, 0,
				image.getWidth() - (leftMargin+rightMargin), image.getHeight());

		// Antialiasing stays off at depths 1, 2 and 4 and is on at 8 and 16, indexed images
		// included.
		if((bitDepth == 1) || (bitDepth == 2) || (bitDepth == 4)) {
		}
		else {
			g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
					RenderingHints.VALUE_ANTIALIAS_ON);	
		}
		
		g2d.setColor(fontColor);
		
		Font font = new Font(fontName, fontStyle, fontSize);
		g2d.setFont(font);
		
		FontRenderContext fontRenderContext = g2d.getFontRenderContext();

		ArrayList<TextLayout> lineList = new ArrayList<TextLayout>();
		
		// The wrap width equals the clip width, 180 in the example above, so each TextLayout fits
		// between the margins.
		float breakWidth = image.getWidth() - (leftMargin+rightMargin);
		// split takes a regular expression, and a paragraph break is found only where content
		// contains the whole line.separator string.
		String[] paragraphs = content.split(newline);
		float y = 0;
		for(int i=0;i<paragraphs.length;i++) {
			AttributedString aString = new AttributedString(paragraphs[i]);
			aString.addAttribute(TextAttribute.FONT, font);

			AttributedCharacterIterator iterator = aString.getIterator();

			LineBreakMeasurer lineMeasurer = new LineBreakMeasurer(iterator, fontRenderContext);

			// A layout's baseline sits ascent below the running y; once that baseline passes the
			// image height the line is dropped and this paragraph's loop ends, and later
			// paragraphs stop at their first line because y only grows.
			while(lineMeasurer.getPosition() < iterator.getEndIndex()) {
				TextLayout tl = lineMeasurer.nextLayout(breakWidth);
			
				y += tl.getAscent();
				if(y > image.getHeight()) {
					break;
				}
			
				lineList.add(tl);
				
				y += (tl.getDescent() + tl.getLeading());
			} 
		}
		
		// Vertical centring uses the first line's height for every line: with a 200-pixel-high
		// image, a 40-pixel line height and two lines, drawing starts at y = (200 - 80) / 2 = 60.
		// If no line was collected, get(0) throws IndexOutOfBoundsException.
		float iw = lineList.get(0).getAscent() + lineList.get(0).getDescent() + lineList.get(0).getLeading();
		float x = 0;
		y = (image.getHeight()-iw*lineList.size())/2;
		for(int i=0;i<lineList.size();i++) {
			TextLayout tl = lineList.get(i);
			
			y += tl.getAscent();
			// Lines are left-aligned at leftMargin; x stays 0, so only the margin shifts them.
			tl.draw(g2d, x+leftMargin, y);
			y += (tl.getDescent() + tl.getLeading());
		}
		// Releases the graphics context created at the top; the image keeps the drawn pixels.
		g2d.dispose();
	}

	/**
	 * Starts from the encoder's default parameters for this image, overrides the bit depth and
	 * turns on interlacing for Adam7. An IOException is printed and not rethrown, so the caller
	 * gets whatever bytes were written, possibly none; closing a ByteArrayOutputStream has no
	 * effect, so toByteArray still works afterwards.
	 */
	public byte[] encodePNG() {
		ByteArrayOutputStream os = new ByteArrayOutputStream();

		try {
			PNGEncodeParam pngEncodeParam = PNGEncodeParam.getDefaultEncodeParam(image);
			pngEncodeParam.setBitDepth(bitDepth);
			if(interlace == InteraceMethod.Adam7.val) {
				pngEncodeParam.setInterlacing(true);
			}

			PNGImageEncoder encoder = new PNGImageEncoder(os, pngEncodeParam);
			encoder.encode(image);
		} catch (IOException e) {
			e.printStackTrace();
		}
		finally {
			try {
				os.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return os.toByteArray();
	}

	/**
	 * Writes the bytes to outputPath, creating or replacing the file; an IOException on open,
	 * write or close is printed and never reaches the caller.
	 */
	public static void writePNG(byte[] pngBytes
			, String outputPath) {

		FileOutputStream fos = null;

		try {
			fos = new FileOutputStream(outputPath);

			fos.write(pngBytes);
			fos.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
		finally {
			try {
				if(fos != null) {
					fos.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Prints one line for each accepted pair: Greyscale at 1, 2, 4, 8 and 16; Indexedcolour at 1,
	 * 2, 4 and 8; the other three types at 8 and 16.
	 */
	public static void testColorType() {
		ColorType type = null;
		
		type = ColorType.Greyscale;
		if(type.isAllowedBitDepth((byte) 1)) { System.out.println("Greyscale: 1 = OK"); }
		if(type.isAllowedBitDepth((byte) 2)) { System.out.println("Greyscale: 2 = OK"); }
		if(type.isAllowedBitDepth((byte) 4)) { System.out.println("Greyscale: 4 = OK"); }
		if(type.isAllowedBitDepth((byte) 8)) { System.out.println("Greyscale: 8 = OK"); }
		if(type.isAllowedBitDepth((byte) 16)) { System.out.println("Greyscale: 16 = OK"); }
		
		type = ColorType.Truecolour;
		if(type.isAllowedBitDepth((byte) 1)) { System.out.println("Truecolour: 1 = OK"); }
		if(type.isAllowedBitDepth((byte) 2)) { System.out.println("Truecolour: 2 = OK"); }
		if(type.isAllowedBitDepth((byte) 4)) { System.out.println("Truecolour: 4 = OK"); }
		if(type.isAllowedBitDepth((byte) 8)) { System.out.println("Truecolour: 8 = OK"); }
		if(type.isAllowedBitDepth((byte) 16)) { System.out.println("Truecolour: 16 = OK"); }
		
		type = ColorType.Indexedcolour;
		if(type.isAllowedBitDepth((byte) 1)) { System.out.println("Indexed_colour: 1 = OK"); }
		if(type.isAllowedBitDepth((byte) 2)) { System.out.println("Indexed_colour: 2 = OK"); }
		if(type.isAllowedBitDepth((byte) 4)) { System.out.println("Indexed_colour: 4 = OK"); }
		if(type.isAllowedBitDepth((byte) 8)) { System.out.println("Indexed_colour: 8 = OK"); }
		if(type.isAllowedBitDepth((byte) 16)) { System.out.println("Indexed_colour: 16 = OK"); }
		
		type = ColorType.GreysacleWithAlpha;
		if(type.isAllowedBitDepth((byte) 1)) { System.out.println("GreysacleWithAlpha: 1 = OK"); }
		if(type.isAllowedBitDepth((byte) 2)) { System.out.println("GreysacleWithAlpha: 2 = OK"); }
		if(type.isAllowedBitDepth((byte) 4)) { System.out.println("GreysacleWithAlpha: 4 = OK"); }
		if(type.isAllowedBitDepth((byte) 8)) { System.out.println("GreysacleWithAlpha: 8 = OK"); }
		if(type.isAllowedBitDepth((byte) 16)) { System.out.println("GreysacleWithAlpha: 16 = OK"); }
		
		type = ColorType.TruecolourWithAlpha;
		if(type.isAllowedBitDepth((byte) 1)) { System.out.println("TruecolourWithAlpha: 1 = OK"); }
		if(type.isAllowedBitDepth((byte) 2)) { System.out.println("TruecolourWithAlpha: 2 = OK"); }
		if(type.isAllowedBitDepth((byte) 4)) { System.out.println("TruecolourWithAlpha: 4 = OK"); }
		if(type.isAllowedBitDepth((byte) 8)) { System.out.println("TruecolourWithAlpha: 8 = OK"); }
		if(type.isAllowedBitDepth((byte) 16)) { System.out.println("TruecolourWithAlpha: 16 = OK"); }
	}

	/**
	 * Builds one image for each accepted colour type and depth pair and draws the same text on
	 * each. It prints the milliseconds spent on construction, drawing and encoding, and writes
	 * each result to a file in the working directory, named by colour type and depth.
	 */
	public static void main(String[] args) throws Exception {
		long startTime = 0;
		long endTime = 0;
		
		TextPng textPng = null;
		byte[] pngBytes = null;
		
		startTime = System.currentTimeMillis();
		textPng = new TextPng(200, 200
				, (byte) 1
				, (byte) 0
				, (byte) 0
				, (byte) 0
				, (byte) 0
				, null, null, null);
		textPng.drawString("금액: 2000\r\n매장: ACME");
		pngBytes = textPng.encodePNG();
		endTime = System.currentTimeMillis();	
		System.out.println("generation time (ms): " + (endTime-startTime));   
		TextPng.writePNG(pngBytes, "PNG_0_1.png");
		
		startTime = System.currentTimeMillis();
		textPng = new TextPng(100, 100
				, (byte) 2
				, (byte) 0
				, (byte) 0
				, (byte) 0
				, (byte) 0
				, null, null, null);
		textPng.drawString("금액: 2000\r\n매장: ACME");
		pngBytes = textPng.encodePNG();
		endTime = System.currentTimeMillis();
		System.out.println("generation time (ms): " + (endTime-startTime));   
		TextPng.writePNG(pngBytes, "PNG_0_2.png");

		startTime = System.currentTimeMillis();
		textPng = new TextPng(400, 100
				, (byte) 4
				, (byte) 0
				, (byte) 0
				, (byte) 0
				, (byte) 0
				, null, null, null);
		textPng.drawString("금액: 2000\r\n매장: ACME");
		pngBytes = textPng.encodePNG();
		endTime = System.currentTimeMillis();
		System.out.println("generation time (ms): " + (endTime-startTime));   
		TextPng.writePNG(pngBytes, "PNG_0_4.png");

		startTime = System.currentTimeMillis();
		textPng = new TextPng(50, 50
				, (byte) 8
				, (byte) 0
				, (byte) 0
				, (byte) 0
				, (byte) 0
				, null, null, null);
		textPng.drawString("금액: 2000\r\n매장: ACME");
		pngBytes = textPng.encodePNG();
		endTime = System.currentTimeMillis();
		System.out.println("generation time (ms): " + (endTime-startTime));   
		TextPng.writePNG(pngBytes, "PNG_0_8.png");
		 
		startTime = System.currentTimeMillis();
		textPng = new TextPng(400, 300
				, (byte) 16
				, (byte) 0
				, (byte) 0
				, (byte) 0
				, (byte) 0
				, null, null, null);
		textPng.drawString("금액: 2000\r\n매장: ACME");
		pngBytes = textPng.encodePNG();
		endTime = System.currentTimeMillis();
		System.out.println("generation time (ms): " + (endTime-startTime));   
		TextPng.writePNG(pngBytes, "PNG_0_16.png");

		// color type : 2
		startTime = System.currentTimeMillis();
		textPng = new TextPng(200, 500
				, (byte) 8
				, (byte) 0
				, (byte) 0
				, (byte) 0
				, (byte) 2
				, null, null, null);
		textPng.drawString("금액: 2000\r\n매장: ACME");
		pngBytes = textPng.encodePNG();
		endTime = System.currentTimeMillis();
		System.out.println("generation time (ms): " + (endTime-startTime));   
		TextPng.writePNG(pngBytes, "PNG_2_8.png");

		startTime = System.currentTimeMillis();
		textPng = new TextPng(80, 100
				, (byte) 16
				, (byte) 0
				, (byte) 0
				, (byte) 0
				, (byte) 2
				, null, null, null);
		textPng.drawString("금액: 2000\r\n매장: ACME");
		pngBytes = textPng.encodePNG();
		endTime = System.currentTimeMillis();
		System.out.println("generation time (ms): " + (endTime-startTime));   
		TextPng.writePNG(pngBytes, "PNG_2_16.png");

		// color type : 3
		byte[] reds2;
		byte[] greens2;
		byte[] blues2;

		// Two-entry palette: index 0 stays black from the zero-filled arrays and index 1 is white,
		// so drawString paints black text on white.
		reds2 = new byte[2];
		reds2[1] = (byte) 0xFF;
		greens2 = new byte[2];
		greens2[1] = (byte) 0xFF;
		blues2 = new byte[2];
		blues2[1] = (byte) 0xFF;
		startTime = System.currentTimeMillis();
		textPng = new TextPng(90, 90
				, (byte) 1
				, (byte) 0
				, (byte) 0
				, (byte) 0
				, (byte) 3
				, reds2, greens2, blues2);
		textPng.drawString("금액: 2000\r\n매장: ACME");
		pngBytes = textPng.encodePNG();
		endTime = System.currentTimeMillis();
		System.out.println("generation time (ms): " + (endTime-startTime));   
		TextPng.writePNG(pngBytes, "PNG_3_1.png");

		// Four entries for depth 2; drawString uses only entry 0 (black) for text and entry 3
		// (white) for the background.
		reds2 = new byte[4];
		greens2 = new byte[4];
		blues2 = new byte[4];
		reds2[3] = (byte) 0xFF;
		greens2[3] = (byte) 0xFF;
		blues2[3] = (byte) 0xFF;
		startTime = System.currentTimeMillis();
		textPng = new TextPng(190, 190
				, (byte) 2
				, (byte) 0
				, (byte) 0
				, (byte) 0
				, (byte) 3
				, reds2, greens2, blues2);
		textPng.drawString("금액: 2000\r\n매장: ACME");
		pngBytes = textPng.encodePNG();
		endTime = System.currentTimeMillis();
		System.out.println("generation time (ms): " + (endTime-startTime));   
		TextPng.writePNG(pngBytes, "PNG_3_2.png");

		// Sixteen entries for depth 4; as above, only the first (black) and last (white) are used.
		reds2 = new byte[16];
		greens2 = new byte[16];
		blues2 = new byte[16];
		reds2[15] = (byte) 0xFF;
		greens2[15] = (byte) 0xFF;
		blues2[15] = (byte) 0xFF;
		startTime = System.currentTimeMillis();
		textPng = new TextPng(250, 250
				, (byte) 4
				, (byte) 0
				, (byte) 0
				, (byte) 0
				, (byte) 3
				, reds2, greens2, blues2);
		// setFontName throws unless this name is among the installed fonts, so this case depends
		// on the host's fonts.
		textPng.setFontName("굴림");
		textPng.setFontStyle(Font.ITALIC);
		textPng.setFontSize(20);
		textPng.drawString("금액: 2000\r\n매장: ACME");
		pngBytes = textPng.encodePNG();
		endTime = System.currentTimeMillis();
		System.out.println("generation time (ms): " + (endTime-startTime));   
		TextPng.writePNG(pngBytes, "PNG_3_4.png");

		// A 256-entry grey ramp where index i maps to grey level i, so text uses entry 0 (black)
		// and the background entry 255 (white).
		reds2 = new byte[256];
		greens2 = new byte[256];
		blues2 = new byte[256];
		for(int i=0;i<reds2.length;i++) {
			reds2[i] = (byte) i;
			greens2[i] = (byte) i;
			blues2[i] = (byte) i;
		}
		startTime = System.currentTimeMillis();
		textPng = new TextPng(450, 450
				, (byte) 8
				, (byte) 0
				, (byte) 0
				, (byte) 0
				, (byte) 3
				, reds2, greens2, blues2);
		textPng.drawString("금액: 2000\r\n매장: ACME");
		pngBytes = textPng.encodePNG();
		endTime = System.currentTimeMillis();
		System.out.println("generation time (ms): " + (endTime-startTime));   
		TextPng.writePNG(pngBytes, "PNG_3_8.png");

		// color type : 4
		startTime = System.currentTimeMillis();
		// Colour type 4 has alpha, so no background is painted and the text sits on fully
		// transparent pixels.
		textPng = new TextPng(200, 250
				, (byte) 8
				, (byte) 0
				, (byte) 0
				, (byte) 0
				, (byte) 4
				, null, null, null);
		textPng.setFontName("굴림");
		textPng.setFontStyle(Font.BOLD);
		textPng.setFontSize(40);
		textPng.drawString("금액: 2000\r\n매장: ACME");
		pngBytes = textPng.encodePNG();
		endTime = System.currentTimeMillis();
		System.out.println("generation time (ms): " + (endTime-startTime));   
		TextPng.writePNG(pngBytes, "PNG_4_8.png");

		startTime = System.currentTimeMillis();
		textPng = new TextPng(350, 250
				, (byte) 16
				, (byte) 0
				, (byte) 0
				, (byte) 0
				, (byte) 4
				, null, null, null);
		textPng.drawString("금액: 2000\r\n매장: ACME");
		pngBytes = textPng.encodePNG();
		endTime = System.currentTimeMillis();
		System.out.println("generation time (ms): " + (endTime-startTime));   
		TextPng.writePNG(pngBytes, "PNG_4_16.png");

		// color type : 6
		startTime = System.currentTimeMillis();
		textPng = new TextPng(150, 150
				, (byte) 8
				, (byte) 0
				, (byte) 0
				, (byte) 0
				, (byte) 6
				, null, null, null);
		textPng.drawString("금액: 2000\r\n매장: ACME");
		pngBytes = textPng.encodePNG();
		endTime = System.currentTimeMillis();
		System.out.println("generation time (ms): " + (endTime-startTime));   
		TextPng.writePNG(pngBytes, "PNG_6_8.png");

		startTime = System.currentTimeMillis();
		textPng = new TextPng(300, 300
				, (byte) 16
				, (byte) 0
				, (byte) 0
				, (byte) 0
				, (byte) 6
				, null, null, null);
		// Three lines at size 35 in a 300-pixel-high image; drawString drops any line whose
		// baseline would pass the bottom.
		textPng.setFontSize(35);
		textPng.drawString("금액: 2000\r\n매장: ACME\r\n<거래 확인 승인>");
		pngBytes = textPng.encodePNG();
		endTime = System.currentTimeMillis();
		System.out.println("generation time (ms): " + (endTime-startTime));   
		TextPng.writePNG(pngBytes, "PNG_6_16.png");
		
		System.out.println("Done!!!");
	}
}
