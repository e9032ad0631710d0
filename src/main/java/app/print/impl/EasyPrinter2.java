package app.print.impl;

import app.awt.AwtUtils;
import app.awt.ContainerHandle;
import app.awt.CursorToolkit;
import app.awt.DisplayHelper;
import app.awt.Widget;
import app.fileio.SystemInfo;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferUShort;
import java.awt.image.DirectColorModel;
import java.awt.image.IndexColorModel;
import java.awt.image.MemoryImageSource;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.util.Arrays;
import java.util.Vector;

/**
 * Raster page printer that renders pages through the AWT print API.
 */
class EasyPrinter2 extends PclTextRenderer implements Pageable, Printable
{
	/**
	 * 8-color palette (red component).
	 */
	private static byte[] redTable =
	{
		0, 0, -1, 0,
		-1, 0, -1, -1
	};

	/**
	 * 8-color palette (green component).
	 */
	private static byte[] greenTable =
	{
		0, -1, 0, 0,
		-1, -1, 0, -1
	};

	/**
	 * 8-color palette (blue component).
	 */
	private static byte[] blueTable =
	{
		0, -1, -1, -1,
		0, 0, 0, -1
	};

	/**
	 * Bi-level palette.
	 */
	private static final byte[] bilevelPalette =
	{
		0, -1
	};

	/**
	 * Raster pixel format. Values are:<ul>
	 * <li>-1 = not yet determined
	 * <li>0 = 1 bit per pixel, packed
	 * <li>1 = 3 bits per pixel, three packed planes
	 * <li>2 = 8 bits per pixel
	 * <li>3 = 16 bits per pixel
	 * <li>4 = 24 bits per pixel</ul>
	 */
	protected int pixelFormat = -1;

	/**
	 * AWT Graphics2D instance of the current page.
	 */
	protected Graphics2D graphics = null;

	/**
	 * Metrics of the current font.
	 */
	protected FontMetrics fontMetrics;

	/**
	 * Use AWT direct color model.
	 */
	protected boolean useDirectColor = false;

	/**
	 * Length in bytes of a raster row.
	 */
	protected int rowStride;

	/**
	 * AWT frame reference.
	 */
	private Frame frame;

	/**
	 * AWT printing state.
	 */
	private int state;

	/**
	 * Page orientation (0=portrait, 1=landscape, 2=reverse portrait,
	 * 3=reverse landscape).
	 */
	private int orientation;

	/**
	 * Raster image size.
	 */
	protected Dimension size = null;

	/**
	 * Dirty region rectangle array.
	 */
	private Vector dirtyRegions = null;

	/**
	 * Dirty region bounding box.
	 */
	protected Rectangle dirtyBounds;

	/**
	 * Imageable area of the page.
	 */
	private Rectangle clipBounds;

	/**
	 * Selected print service.
	 */
	private Object printService;

	/**
	 * Font metrics temporary rectangle.
	 */
	private Rectangle metricsBounds = null;

	/**
	 * Font temporary image buffer.
	 */
	private Image fontBuffer = null;

	/**
	 * Font temporary graphics object.
	 */
	private Graphics fontGraphics = null;

	/**
	 * Last requested page number.
	 */
	private int lastPage = -1;

	/**
	 * Current AWT font.
	 */
	private Font font = null;

	/**
	 * Raster rows, allocated on demand.
	 */
	private byte[][] rowData = null;

	/**
	 * Construct an empty instance.
	 */
	public EasyPrinter2(EasyPrinter context, Object ref)
	{
		super(context);

		// save Frame reference
		if(ref instanceof Frame)
			this.frame = (Frame)ref;

		// use direct color model?
		if(SystemInfo.isJava13OrLater())
			this.useDirectColor = true;
	}

	/**
	 * Start a print job.
	 * @param type 0 if dest is a printer name, otherwise use the saved service;
	 * 2 releases the saved service after printing
	 * @param dest printer name (type=0)
	 * @param settings current print settings
	 * @param width page width in pixels
	 * @param height page height in pixels
	 * @param blackAndWhite force black & white if true
	 * @param jobTitle to display on spool manager
	 * @return exit status (0=ok, 1=user abort)
	 */
	public final int drawString(int type, String dest, PrintSettings settings,
	  int width, int height, boolean blackAndWhite,
	  String jobTitle) throws Exception
	{
		// take over the current page settings
		this.orientation = settings.landscape;
		this.pclResX = settings.resolution;
		this.pclResY = settings.resolution;

		// set up a print job instance
		boolean getUser = true;
		PrinterJob pj = PrinterJob.getPrinterJob();

		// set in a printer name? (let user choose if unavailable)
		if(type == 0)
		{
			if(dest == null)
				getUser = false;
			else
			{
				if(this.printService != null)
				{
					CursorToolkit toolkit = (CursorToolkit)DisplayHelper.getInstance();
					toolkit.printPage(pj, this.printService);
					getUser = false;
				} //end if
				else
				if(chooseServiceByName(pj, dest))
					getUser = false;
			} //end else
		} //end if
		else
		if(this.printService != null)
		{
			((CursorToolkit)DisplayHelper.getInstance()).printPage(pj, this.printService);
			getUser = false;
		} //end else if

		this.size = new Dimension(width, height);

		// set page size and print to it
		pj.setJobName(jobTitle);
		pj.setCopies(settings.copies);
		pj.setPageable(this);

		// let the user choose a destination
		if(getUser && !chooseService(pj))
			return 1;

		// wait for the first page
		this.state = 2;
		this.lastPage = -1;

		// execute the print job
		pj.print();

		if(type == 2)
			this.printService = null;

		return 0;
	}

	/**
	 * Get the AWT Frame reference (or create one).
	 */
	private Frame getFrame()
	{
		if(this.frame != null)
			return(this.frame);

		// get the frame from the application launcher
		Widget w;
		if((w = this.context.getContainer()) != null)
			return(AwtUtils.findAncestorFrame((Component)w.getNative()));

		// if all else fails, create a named frame...
		this.frame = new Frame();
		this.frame.setTitle("Easy Print");
		this.frame.pack();

		return(this.frame);
	}

	/**
	 * Take over page settings for the next page.
	 * @param settings current print settings
	 * @param width page width in pixels
	 * @param height page height in pixels
	 * @param blackAndWhite force black & white if true
	 * @return false if a page is currently being printed
	 */
	public final boolean paintGlyph(PrintSettings settings,
	  int width, int height, boolean blackAndWhite)
	{
		// don't allow if currently in use...
		if(this.graphics != null)
			return(false);

		this.orientation = settings.landscape;
		this.pclResX = settings.resolution;
		this.pclResY = settings.resolution;

		this.size.setSize(width, height);

		return(true);
	}

	/**
	 * Choose a print service from nominated name.
	 * @param pj AWT printer job instance
	 * @param name service name to search available services
	 * @return true if a service was selected
	 */
	private static boolean chooseServiceByName(PrinterJob pj, String name)
	{
		CursorToolkit toolkit = (CursorToolkit)DisplayHelper.getInstance();
		Object[] serviceList = toolkit.getFlavorHandlers();
		if(serviceList != null && serviceList.length > 0)
		{
			// search for a list entry matching the nominated name
			for(int i = 0; i < serviceList.length; ++i)
			{
				// printer found by name?
				if(name.equals(toolkit.toDisplayString(serviceList[i])))
				{
					try
					{
						toolkit.printPage(pj, serviceList[i]);
						return(true);
					} //end try
					catch(PrinterException pe)
					{
						System.err.println("easy print: failed to set print "+
						  "service (" + pe + ")");
					} //end catch
				} //end if
			} //end for

		} //end if

		return(false);
	}

	/**
	 * Let the user choose a print service, from a list or the print dialog.
	 * @param pj AWT printer job instance
	 * @return true if a service was selected
	 */
	private boolean chooseService(PrinterJob pj)
	{
		if(context.getStatusFlags() == 0)
		{
			// build a list of services then choose one...
			CursorToolkit toolkit = (CursorToolkit)DisplayHelper.getInstance();
			Object[] serviceList = toolkit.getFlavorHandlers();
			int defaultIndex = 0;
			Object currentService = toolkit.getPrinterAttributes();

			ContainerHandle dialogParent = context.getContainer();
			if(serviceList != null && serviceList.length > 0 &&
			  dialogParent != null)
			{
				String[] printerList = new String[serviceList.length];
				for(int i = 0; i < serviceList.length; ++i)
				{
					printerList[i] = toolkit.toDisplayString(serviceList[i]);

					// preselect the default service
					if(serviceList[i].equals(currentService))
						defaultIndex = i;
				} //end for

				int answer;
				if((answer = EasyPrinter.chooseFromList(dialogParent,
				  printerList, defaultIndex)) < 0)
					return(false);

				try
				{
					toolkit.printPage(pj, serviceList[answer]);
					this.printService = serviceList[answer];
					return(true);
				} //end try
				catch(PrinterException pe)
				{
					System.err.println("easy print: failed to set print "+
					  "service (" + pe + ")");
				} //end catch

			} //end if

		} //end if

		// fall back to the AWT print dialog
		boolean ok;
		if(ok = pj.printDialog())
		{
			CursorToolkit toolkit = (CursorToolkit)DisplayHelper.getInstance();
			this.printService = toolkit.getPrintSettings(pj);

		} //end if

		return(ok);
	}

	/**
	 * Paint a page.
	 * @param gc an AWT Graphics instance
	 * @param pf an AWT PageFormat instance
	 * @param pageIndex 0-based page index
	 */
	public int print(Graphics gc, PageFormat pf, int pageIndex)
	{
		// loop until page completed or aborted
		for(;;)
		{
			// quit if requested
			if((this.state & 4) != 0)
				return(Printable.NO_SUCH_PAGE);

			// new page?
			if((this.state & 2) != 0)
			{
				// the print system asks for each page twice
				if(pageIndex != this.lastPage)
				{
					this.lastPage = pageIndex;
					return(Printable.PAGE_EXISTS);
				} //end if

				resetRaster(true);

				this.graphics = (Graphics2D)gc;
				if(this.graphics != null)
				{
					this.graphics.setFont(this.font);
					this.graphics.setColor(new Color(this.color));

					this.clipBounds = new Rectangle(
					  (int)(pf.getImageableX() * this.pclResX / 72.0 + 0.5),
					  (int)(pf.getImageableY() * this.pclResY / 72.0 + 0.5),
					  (int)(pf.getImageableWidth() * this.pclResX / 72.0 + 0.5),
					  (int)(pf.getImageableHeight() * this.pclResY / 72.0 + 0.5));

					// logical points map to printer pixels
					this.graphics.scale(72.0/this.pclResX, 72.0/this.pclResY);

					// upside down orientation
					if(this.orientation == 2)
					{
						this.graphics.rotate(3.141592653589793);
						this.graphics.translate(-this.size.width,
						  -this.size.height);
					} //end if

					this.graphics.setClip(0, 0,
					  this.size.width, this.size.height);
				} //end if

			} //end if

			// wait for the next state
			this.state = this.context.resume2();

			// page complete?
			if((this.state & 1) != 0)
			{
				renderPage();
				return(Printable.PAGE_EXISTS);
			} //end if

		} //end for

	}

	/**
	 * Draw the dirty areas of the raster to the page and release the raster.
	 */
	private void renderPage()
	{
		byte[] indexedData = null;
		short[] rgb16Data = null;
		int[] rgb24Data = null;
		ColorModel colorModel = null;
		Image bufferImage = null;
		int height = this.size.height;
		int width = this.size.width;
		int transferType = DataBuffer.TYPE_BYTE;

		// any changes at all to display?
		if(this.dirtyBounds == null)
		{
			this.graphics.dispose();
			this.graphics = null;
			this.rowData = null;
			this.pixelFormat = -1;
			return;
		} //end if

		int[] bitMask = new int[3];
		int depth;

		// component masks of the current pixel format
		switch(this.pixelFormat)
		{
			case 0:
				bitMask[0] = 1;
				bitMask[1] = 1;
				bitMask[2] = 1;
				depth = 1;
				break;

			default:
				bitMask[0] = ((1<<this.pendingStyle) - 1) << (this.pendingSize + this.pendingFlags);
				bitMask[1] = ((1<<this.pendingSize) - 1) << this.pendingFlags;
				bitMask[2] = (1<<this.pendingFlags) - 1;
				depth = this.pendingStyle + this.pendingSize + this.pendingFlags;
				break;

		} //end switch

		// set up the color model...
		switch(this.pixelFormat)
		{
			case 0:
			{
				if(this.useDirectColor)
				{
					transferType = DataBuffer.TYPE_BYTE;
					bitMask = new int[1];
					bitMask[0] = 1;
					colorModel = new DirectColorModel(1, 1, 1, 1);
				} //end if
				else
				{
					byte[] pal = new byte[256];
					System.arraycopy(bilevelPalette, 0, pal, 0, bilevelPalette.length);
					colorModel = new IndexColorModel(8, 256, pal, pal, pal, 0);
				} //end else

				break;
			} //end case

			// 3-bit color: low-order bit blue, next bit green and next bit red
			case 1:
			{
				if(this.useDirectColor)
				{
					transferType = DataBuffer.TYPE_BYTE;
					colorModel = new DirectColorModel(3, 4, 2, 1);
				} //end if
				else
				{
					byte[] r = new byte[256];
					byte[] g = new byte[256];
					byte[] b = new byte[256];
					System.arraycopy(redTable, 0, r, 0, redTable.length);
					System.arraycopy(greenTable, 0, g, 0, greenTable.length);
					System.arraycopy(blueTable, 0, b, 0, blueTable.length);
					colorModel = new IndexColorModel(8, 256, r, g, b, 7);
				} //end else

				break;
			} //end case

			case 2:
				transferType = DataBuffer.TYPE_BYTE;
				break;

			case 3:
				transferType = DataBuffer.TYPE_USHORT;
				break;

			case 4:
				transferType = DataBuffer.TYPE_INT;
				break;

		} //end switch

		if(colorModel == null)
			colorModel = new DirectColorModel(
			  ColorSpace.getInstance(ColorSpace.CS_sRGB),
			  depth, bitMask[0], bitMask[1], bitMask[2], 0, false, transferType);

		// split the dirty area into tiles and allocate a tile buffer
		Dimension tileSize;
		if((tileSize = computeTiles()) != null)
		{
			switch(this.pixelFormat)
			{
				case 0:
				case 1:
				case 2:
					indexedData = new byte[tileSize.width * tileSize.height];
					break;

				case 3:
					rgb16Data = new short[tileSize.width * tileSize.height];
					break;

				case 4:
					rgb24Data = new int[tileSize.width * tileSize.height];
					break;

			} //end switch

		} //end if

		int nClip = this.dirtyRegions.size();
		byte bgColor = (byte)pendingFont;
		byte[][] src = this.rowData;

		// paint all tiles
		while(--nClip >= 0)
		{
			Rectangle tile = (Rectangle)this.dirtyRegions.elementAt(nClip);
			int sx = tile.x;
			int sy = tile.y;
			int sw = tile.width;
			int sh = tile.height;
			int dx = sx;
			int dy = sy;
			int imageWidth = sw;
			int imageHeight = sh;

			if(sy + sh > height)
				sh = height - sy;

			if(sx + sw > width)
				sw = width - sx;

			// check for non-null dest area...
			if(sw <= 0 || sh <= 0)
				continue;

			// convert raster rows to the tile buffer
			switch(this.pixelFormat)
			{
				case 0:
				{
					for(int y = sh; --y >= 0;)
					{
						byte[] rdata;
						if((rdata = src[y + sy]) != null)
						{
							int offY = y * imageWidth + sw;
							for(int offX = sx + sw; --offX >= sx;)
								indexedData[--offY] =
								  (byte)(rdata[offX>>3]>>(~offX&7)&1);

							continue;
						} //end if

						// rows without data get the background value
						int offY = y * imageWidth + sw;
						for(int offX = sw; --offX >= 0;)
							indexedData[--offY] = bgColor;

					} //end for

					break;
				} //end case

				case 1:
				{
					int planeStride = this.rowStride / 3;
					int planeStride2 = planeStride << 1;

					for(int y = sh; --y >= 0;)
					{
						int offY = y * imageWidth + sw;
						byte[] rdata;
						if((rdata = src[y + sy]) != null)
						{
							for(int x = sx + sw; --x >= sx;)
							{
								int shift = ~x & 7;
								int col = x >>> 3;
								indexedData[--offY] = (byte)(
								  (rdata[col]>>shift&1)<<2 |
								  (rdata[planeStride+col]>>shift&1)<<1 |
								  rdata[planeStride2+col]>>shift&1);
							} //end for

							continue;
						} //end if

						// rows without data get the background value
						for(int offX = sw; --offX >= 0;)
							indexedData[--offY] = bgColor;

					} //end for

					break;
				} //end case

				case 2:
				{
					for(int y = sh; --y >= 0;)
					{
						if(src[y + sy] != null)
						{
							System.arraycopy(src[y + sy], sx, indexedData, y * imageWidth, sw);
							continue;
						} //end if

						// rows without data get the background value
						int offY = y * imageWidth + sw;
						for(int offX = sw; --offX >= 0;)
							indexedData[--offY] = bgColor;

					} //end for

					break;
				} //end case

				case 3:
				{
					for(int y = 0; y < sh;)
					{
						int offX = y * imageWidth;
						byte[] rdata = src[sy + y];
						++y;
						if(rdata != null)
						{
							for(int x = sx << 1; x < (sx + sw) << 1;)
								rgb16Data[offX++] = (short)(rdata[x++]<<8 | rdata[x++] & 0xff);

							continue;
						} //end if

						// rows without data get the background value
						for(int x = 0; x < sw; ++x)
							rgb16Data[offX++] = (short)bgColor;

					} //end for

					break;
				} //end case

				case 4:
				{
					for(int y = 0; y < sh;)
					{
						int offY = y * imageWidth;
						byte[] rdata = src[sy + y];
						++y;
						if(rdata != null)
						{
							for(int offX = sx * 3; offX < (sx + sw) * 3;)
								rgb24Data[offY++] = (rdata[offX++] & 0xff)<<16 |
								  (rdata[offX++] & 0xff)<<8 |
								  rdata[offX++] & 0xff;

							continue;
						} //end if

						// rows without data get the background value
						for(int x = 0; x < sw; ++x)
							rgb24Data[offY++] = bgColor;

					} //end for

					break;
				} //end case

			} //end switch

			switch(this.pixelFormat)
			{
				case 0:
				case 1:
				case 2:
					bufferImage = getFrame().getToolkit().createImage(
					  new MemoryImageSource(imageWidth, imageHeight,
						colorModel, indexedData, 0, imageWidth));
					break;

				case 3:
				{
					WritableRaster raster = Raster.createPackedRaster(
					  new DataBufferUShort(rgb16Data, rgb16Data.length, 0),
					  imageWidth, imageHeight, imageWidth,
					  bitMask, null);
					bufferImage = new BufferedImage(
					  colorModel, raster, false, null);
					break;
				} //end case

				case 4:
					bufferImage = getFrame().getToolkit().createImage(
					  new MemoryImageSource(imageWidth, imageHeight,
						colorModel, rgb24Data, 0, imageWidth));
					break;

			} //end switch

			this.graphics.drawImage(bufferImage, dx, dy, imageWidth, imageHeight, null);

		} //end while

		this.graphics.dispose();
		this.graphics = null;

		// release the row buffer data
		Arrays.fill(this.rowData, null);
		this.rowData = null;

		this.dirtyBounds = null;
		this.dirtyRegions = null;

		// pixel format is re-assessed for the next page
		this.pixelFormat = -1;

	}

	/**
	 * Apply current color setting.
	 */
	public final void applyColor()
	{
		if(this.graphics != null)
			this.graphics.setColor(new Color(this.color));

	}

	/**
	 * Choose the raster format for the current color depth, converting
	 * existing raster rows to a larger depth if needed.
	 * @param clearAll also set up a raster that has no format yet
	 */
	public final void resetRaster(boolean clearAll)
	{
		boolean haveModified = false;

		// anything to convert?
		if(!clearAll && this.pixelFormat < 0)
			return;

		int nr = this.size.height;
		int rr = this.redBits;
		int rg = this.greenBits;
		int rb = this.blueBits;

		// color depth
		int mask;
		if((mask = rr + rg + rb) == 0)
			mask = this.alphaBits;

		switch(this.pixelFormat)
		{
			case -1:
				this.rowData = new byte[nr][];

				if(mask > 16)
				{
					this.rowStride = this.size.width * 3;
					this.pixelFormat = 4;
					haveModified = true;
				} //end if
				else
				if(mask > 8)
				{
					this.rowStride = this.size.width << 1;
					this.pixelFormat = 3;
					haveModified = true;
				} //end else
				else
				if(mask > 3)
				{
					this.rowStride = this.size.width;
					this.pixelFormat = 2;
					haveModified = true;
				} //end else
				else
				if(mask > 1)
				{
					this.rowStride = (this.size.width + 7 >>> 3) * 3;
					this.pixelFormat = 1;
					haveModified = true;
				} //end else
				else
				{
					this.rowStride = this.size.width + 7 >>> 3;
					this.pixelFormat = 0;
					haveModified = true;
				} //end else

				break;

			// expand 1-bit rows
			case 0:
			{
				int maxVal = (1<<mask) - 1;

				if(mask > 16)
				{
					this.rowStride = this.size.width * 3;

					while(--nr >= 0)
					{
						if(this.rowData[nr] != null)
						{
							byte[] oldData = this.rowData[nr];
							byte[] newData = new byte[this.rowStride];
							this.rowData[nr] = newData;

							for(int x0 = 0, x1 = 0; x0 < oldData.length;)
							{
								byte om = oldData[x0++];

								for(int x = 0; x < 8 && x1 < newData.length; ++x)
								{
									if(om < 0)
									{
										newData[x1++] = (byte)(maxVal >> 16);
										newData[x1++] = (byte)(maxVal >> 8);
										newData[x1++] = (byte)maxVal;
									} //end if
									else
										x1 += 3;

									om <<= 1;
								} //end for

							} //end for

						} //end if

					} //end while

					this.pixelFormat = 4;
					haveModified = true;
				} //end if
				else
				if(mask > 8)
				{
					this.rowStride = this.size.width << 1;

					while(--nr >= 0)
					{
						if(this.rowData[nr] != null)
						{
							byte[] oldData = this.rowData[nr];
							byte[] newData = new byte[this.rowStride];
							this.rowData[nr] = newData;

							for(int x0 = 0, x1 = 0; x0 < oldData.length;)
							{
								byte om = oldData[x0++];

								for(int x = 0; x < 8 && x1 < newData.length; ++x)
								{
									if(om < 0)
									{
										newData[x1++] = (byte)(maxVal >> 8);
										newData[x1++] = (byte)maxVal;
									} //end if
									else
										x1 += 2;

									om <<= 1;
								} //end for

							} //end for

						} //end if

					} //end while

					this.pixelFormat = 3;
					haveModified = true;
				} //end if
				else
				if(mask > 3)
				{
					this.rowStride = this.size.width;

					while(--nr >= 0)
					{
						if(this.rowData[nr] != null)
						{
							byte[] oldData = this.rowData[nr];
							byte[] newData = new byte[this.rowStride];
							this.rowData[nr] = newData;

							for(int x0 = 0, x1 = 0; x0 < oldData.length;)
							{
								byte om = oldData[x0++];

								for(int x = 0; x < 8 && x1 < newData.length; ++x)
								{
									if(om < 0)
										newData[x1++] = (byte)maxVal;
									else
										++x1;

									om <<= 1;
								} //end for

							} //end for

						} //end if

					} //end while

					this.pixelFormat = 2;
					haveModified = true;
				} //end if
				else
				if(mask > 1)
				{
					int packLen = this.size.width + 7 >>> 3;
					this.rowStride = packLen * 3;

					while(--nr >= 0)
					{
						if(this.rowData[nr] != null)
						{
							byte[] oldData = this.rowData[nr];
							byte[] newData = new byte[this.rowStride];
							this.rowData[nr] = newData;

							// replicate the plane into all three color planes
							System.arraycopy(oldData, 0, newData, 0, packLen);
							System.arraycopy(oldData, 0, newData, packLen, packLen);
							System.arraycopy(oldData, 0, newData, packLen << 1, packLen);
						} //end if

					} //end while

					this.pixelFormat = 1;
					haveModified = true;
				} //end if

				break;
			} //end case

			// expand 3-plane rows
			case 1:
			{
				int wr1 = ((1<<rr) - 1) << (rg + rb);
				int wg1 = ((1<<rg) - 1) << rb;
				int wb1 = (1<<rb) - 1;
				int ra1 = this.size.width + 7 >>> 3;

				if(mask > 16)
				{
					this.rowStride = this.size.width * 3;

					while(--nr >= 0)
					{
						if(this.rowData[nr] != null)
						{
							byte[] oldData = this.rowData[nr];
							byte[] newData = new byte[this.rowStride];
							this.rowData[nr] = newData;

							for(int x0 = 0, x1 = 0; x0 < ra1;)
							{
								byte r = oldData[x0];
								byte g = oldData[x0 + ra1];
								byte b = oldData[x0 + (ra1 << 1)];
								++x0;

								for(int x = 0; x < 8 && x1 < newData.length; ++x)
								{
									int rgb = wr1*(r>>>31) | wg1*(g>>>31) | wb1*(b>>>31);

									newData[x1++] = (byte)(rgb >> 16);
									newData[x1++] = (byte)(rgb >> 8);
									newData[x1++] = (byte)rgb;

									r <<= 1;
									g <<= 1;
									b <<= 1;
								} //end for

							} //end for

						} //end if

					} //end while

					this.pixelFormat = 4;
					haveModified = true;
				} //end if
				else
				if(mask > 8)
				{
					this.rowStride = this.size.width << 1;

					while(--nr >= 0)
					{
						if(this.rowData[nr] != null)
						{
							byte[] oldData = this.rowData[nr];
							byte[] newData = new byte[this.rowStride];
							this.rowData[nr] = newData;

							for(int x0 = 0, x1 = 0; x0 < ra1;)
							{
								byte r = oldData[x0];
								byte g = oldData[x0 + ra1];
								byte b = oldData[x0 + (ra1 << 1)];
								++x0;

								for(int x = 0; x < 8 && x1 < newData.length; ++x)
								{
									int rgb = wr1*(r>>>31) | wg1*(g>>>31) | wb1*(b>>>31);

									newData[x1++] = (byte)(rgb >> 8);
									newData[x1++] = (byte)rgb;

									r <<= 1;
									g <<= 1;
									b <<= 1;
								} //end for

							} //end for

						} //end if

					} //end while

					this.pixelFormat = 3;
					haveModified = true;
				} //end if
				else
				if(mask > 3)
				{
					this.rowStride = this.size.width;

					while(--nr >= 0)
					{
						if(this.rowData[nr] != null)
						{
							byte[] oldData = this.rowData[nr];
							byte[] newData = new byte[this.rowStride];
							this.rowData[nr] = newData;

							for(int x0 = 0, x1 = 0; x0 < ra1;)
							{
								byte r = oldData[x0];
								byte g = oldData[x0 + ra1];
								byte b = oldData[x0 + (ra1 << 1)];
								++x0;

								for(int x = 0; x < 8 && x1 < newData.length; ++x)
								{
									newData[x1++] = (byte)(wr1*(r>>>31) | wg1*(g>>>31) | wb1*(b>>>31));

									r <<= 1;
									g <<= 1;
									b <<= 1;
								} //end for

							} //end for

						} //end if

					} //end while

					this.pixelFormat = 2;
					haveModified = true;
				} //end if

				break;
			} //end case

			// rescale 8-bit rows
			case 2:
			{
				int shiftR = rg + rb;
				int maxR = (1<<rr) - 1;
				int maxG = (1<<rg) - 1;
				int maxB = (1<<rb) - 1;
				int oldShiftR = this.pendingSize + this.pendingFlags;
				int oldShiftG = this.pendingFlags;
				int oldMaxR = (1<<this.pendingStyle) - 1;
				int oldMaxG = (1<<this.pendingSize) - 1;
				int oldMaxB = (1<<this.pendingFlags) - 1;

				if(mask > 16)
				{
					this.rowStride = this.size.width * 3;

					while(--nr >= 0)
					{
						if(this.rowData[nr] != null)
						{
							byte[] oldData = this.rowData[nr];
							byte[] newData = new byte[this.rowStride];
							this.rowData[nr] = newData;

							for(int x0 = 0, x1 = 0; x0 < oldData.length;)
							{
								byte pixel = oldData[x0++];
								int rgb = (pixel>>oldShiftR & oldMaxR)*maxR/oldMaxR << shiftR
								  | (pixel>>oldShiftG & oldMaxG)*maxG/oldMaxG << rb
								  | (pixel & oldMaxB)*maxB/oldMaxB;

								newData[x1++] = (byte)(rgb >> 16);
								newData[x1++] = (byte)(rgb >> 8);
								newData[x1++] = (byte)rgb;
							} //end for

						} //end if

					} //end while

					this.pixelFormat = 4;
					haveModified = true;
				} //end if
				else
				if(mask > 8)
				{
					this.rowStride = this.size.width << 1;

					while(--nr >= 0)
					{
						if(this.rowData[nr] != null)
						{
							byte[] oldData = this.rowData[nr];
							byte[] newData = new byte[this.rowStride];
							this.rowData[nr] = newData;

							for(int x0 = 0, x1 = 0; x0 < oldData.length;)
							{
								byte pixel = oldData[x0++];
								int rgb = (pixel>>oldShiftR & oldMaxR)*maxR/oldMaxR << shiftR
								  | (pixel>>oldShiftG & oldMaxG)*maxG/oldMaxG << rb
								  | (pixel & oldMaxB)*maxB/oldMaxB;

								newData[x1++] = (byte)(rgb >> 8);
								newData[x1++] = (byte)rgb;
							} //end for

						} //end if

					} //end while

					this.pixelFormat = 3;
					haveModified = true;
				} //end if

				// rescale in place if a component got more bits
				else
				if(this.pendingStyle < rr ||
				  this.pendingSize < rg ||
				  this.pendingFlags < rb)
				{
					this.rowStride = this.size.width;

					while(--nr >= 0)
					{
						if(this.rowData[nr] != null)
						{
							byte[] oldData = this.rowData[nr];
							for(int x0 = 0; x0 < oldData.length;)
							{
								byte pixel = oldData[x0];
								int rgb = (pixel>>oldShiftR & oldMaxR)*maxR/oldMaxR << shiftR
								  | (pixel>>oldShiftG & oldMaxG)*maxG/oldMaxG << rb
								  | (pixel & oldMaxB)*maxB/oldMaxB;
								oldData[x0++] = (byte)rgb;
							} //end for

						} //end if

					} //end while

					haveModified = true;
				} //end else if

				break;
			} //end case

			// rescale 16-bit rows
			case 3:
			{
				int shiftR = rg + rb;
				int maxR = (1<<rr) - 1;
				int maxG = (1<<rg) - 1;
				int maxB = (1<<rb) - 1;
				int oldShiftR = this.pendingSize + this.pendingFlags;
				int oldShiftG = this.pendingFlags;
				int oldMaxR = (1<<this.pendingStyle) - 1;
				int oldMaxG = (1<<this.pendingSize) - 1;
				int oldMaxB = (1<<this.pendingFlags) - 1;

				if(mask > 16)
				{
					this.rowStride = this.size.width * 3;

					while(--nr >= 0)
					{
						if(this.rowData[nr] != null)
						{
							byte[] oldData = this.rowData[nr];
							byte[] newData = new byte[this.rowStride];
							this.rowData[nr] = newData;

							for(int x0 = 0, x1 = 0; x0 < oldData.length;)
							{
								int pixel = oldData[x0++]<<8 | oldData[x0++] & 0xff;
								int rgb = (pixel>>oldShiftR & oldMaxR)*maxR/oldMaxR << shiftR
								  | (pixel>>oldShiftG & oldMaxG)*maxG/oldMaxG << rb
								  | (pixel & oldMaxB)*maxB/oldMaxB;

								newData[x1++] = (byte)(rgb >> 16);
								newData[x1++] = (byte)(rgb >> 8);
								newData[x1++] = (byte)rgb;
							} //end for

						} //end if

					} //end while

					this.pixelFormat = 4;
					haveModified = true;
				} //end if

				// rescale in place if a component got more bits
				else
				if(this.pendingStyle < rr ||
				  this.pendingSize < rg ||
				  this.pendingFlags < rb)
				{
					this.rowStride = this.size.width << 1;

					while(--nr >= 0)
					{
						if(this.rowData[nr] != null)
						{
							byte[] oldData = this.rowData[nr];
							for(int x0 = 0, x1 = 0; x0 < oldData.length;)
							{
								int pixel = oldData[x0++]<<8 | oldData[x0++] & 0xff;
								int rgb = (pixel>>oldShiftR & oldMaxR)*maxR/oldMaxR << shiftR
								  | (pixel>>oldShiftG & oldMaxG)*maxG/oldMaxG << rb
								  | (pixel & oldMaxB)*maxB/oldMaxB;

								oldData[x1++] = (byte)(rgb >> 8);
								oldData[x1++] = (byte)rgb;
							} //end for

						} //end if

					} //end while

					haveModified = true;
				} //end else if

				break;
			} //end case

			// rescale 24-bit rows in place if a component got more bits
			case 4:
			{
				if(this.pendingStyle < rr ||
				  this.pendingSize < rg ||
				  this.pendingFlags < rb)
				{
					int shiftR = rg + rb;
					int maxR = (1<<rr) - 1;
					int maxG = (1<<rg) - 1;
					int maxB = (1<<rb) - 1;
					int oldShiftR = this.pendingSize + this.pendingFlags;
					int oldShiftG = this.pendingFlags;
					int oldMaxR = (1<<this.pendingStyle) - 1;
					int oldMaxG = (1<<this.pendingSize) - 1;
					int oldMaxB = (1<<this.pendingFlags) - 1;

					this.rowStride = this.size.width * 3;

					while(--nr >= 0)
					{
						if(this.rowData[nr] != null)
						{
							byte[] oldData = this.rowData[nr];
							for(int x0 = 0, x1 = 0; x0 < oldData.length;)
							{
								int pixel = (oldData[x0++]&0xff)<<16 |
								  (oldData[x0++]&0xff)<<8 | (oldData[x0++]&0xff);
								int rgb = (pixel>>oldShiftR & oldMaxR)*maxR/oldMaxR << shiftR
								  | (pixel>>oldShiftG & oldMaxG)*maxG/oldMaxG << rb
								  | (pixel & oldMaxB)*maxB/oldMaxB;

								oldData[x1++] = (byte)(rgb >> 16);
								oldData[x1++] = (byte)(rgb >> 8);
								oldData[x1++] = (byte)rgb;
							} //end for

						} //end if

					} //end while

					haveModified = true;
				} //end if

				break;
			} //end case

		} //end switch

		// remember the depth the raster now has
		if(haveModified)
		{
			this.spacingOn = (1<<mask) - 1;
			pendingFont = this.spacingOn;
			this.pendingStyle = rr;
			this.pendingSize = rg;
			this.pendingFlags = rb;
		} //end if

	}

	/**
	 * Add an area to the list of dirty areas to repaint, intersected with
	 * the imageable area of the page.
	 * @param x0 left
	 * @param y0 top
	 * @param x1 width
	 * @param y1 height
	 */
	private void addDirtyRect(int x0, int y0, int x1, int y1)
	{
		Rectangle rect = this.clipBounds.intersection(new Rectangle(x0, y0, x1, y1));

		if(this.dirtyBounds != null)
		{
			PclTextRenderer.unionRect(this.dirtyBounds, rect);

			// merge with the last area if adjacent
			Rectangle clip = (Rectangle)this.dirtyRegions.lastElement();

			// adjacent at top or bottom?
			if(clip.x == rect.x && clip.width == rect.width &&
			  (clip.y + clip.height == rect.y ||
			  clip.y == rect.y + rect.height))
			{
				PclTextRenderer.unionRect(clip, rect);
				return;
			} //end if

			// adjacent at left or right?
			if(clip.y == rect.y && clip.height == rect.height &&
			  (clip.x + clip.width == rect.x ||
			  clip.x == rect.x + rect.width))
			{
				PclTextRenderer.unionRect(clip, rect);
				return;
			} //end if
		} //end if
		else
		{
			this.dirtyRegions = new Vector();
			this.dirtyBounds = new Rectangle(rect);
		} //end else

		// add a new dirty area to paint
		this.dirtyRegions.addElement(rect);

	}

	/**
	 * Replace the dirty areas by equal sized tiles that cover them.
	 * @return tile size, or null if nothing is dirty
	 */
	private Dimension computeTiles()
	{
		if(this.dirtyRegions.size() == 0)
			return(null);

		Vector newArray = new Vector();
		Rectangle clipBounds = this.dirtyBounds;
		int strip = clipBounds.width;
		int nb = clipBounds.height;

		// shrink the tile until it has at most a million pixels
		int factor;
		for(factor = 1; strip * nb > 1000000;
		  strip = (clipBounds.width + factor - 1) / factor,
		  nb = (clipBounds.height + factor - 1) / factor)
			++factor;

		// compute number of tiles...
		int cols = (clipBounds.width + strip - 1) / strip;
		int rows = (clipBounds.height + nb - 1) / nb;

		Rectangle tile = new Rectangle();
		tile.width = strip;
		tile.height = nb;
		tile.x = clipBounds.x + (cols-1) * strip;
		tile.y = clipBounds.y + (rows-1) * nb;

		while(tile.y >= clipBounds.y)
		{
			tile.x = clipBounds.x + (cols-1) * strip;
			while(tile.x >= clipBounds.x)
			{
				// keep tiles that touch a dirty area
				int j = this.dirtyRegions.size();
				while(--j >= 0 && !((Rectangle)this.dirtyRegions.elementAt(j)).intersects(tile));

				if(j >= 0)
					newArray.addElement(new Rectangle(tile));

				tile.x -= strip;
			} //end while

			tile.y -= nb;
		} //end while

		this.dirtyRegions = newArray;

		return(new Dimension(strip, nb));

	}

	/**
	 * Draw a 1-bit mask in the current color.
	 * @param maskData mask rows, each padded to a whole byte
	 * @param x left pixel column
	 * @param y top pixel row
	 * @param width mask width in pixels
	 * @param nb number of mask rows
	 */
	public void writeRaster(byte[] maskData, int x, int y, int width, int nb)
	{
		int oldColor = this.color;
		int bgColor = pendingFont;
		byte[][] src = this.rowData;

		switch(this.pixelFormat)
		{
			case 0:
			{
				for(int j = 0, k = 0; j < nb; ++j, k += width + 7 >> 3)
				{
					int ny;

					// skip rows above the page
					if((ny = y + j) < 0)
						continue;

					byte[] rdata;
					if((rdata = src[ny]) == null)
					{
						rdata = new byte[this.rowStride];
						src[ny] = rdata;
						for(int l = rdata.length; --l >= 0;)
							rdata[l] = -1;
					} //end if

					PclTextRenderer.copyBits(maskData, k, 0, rdata, 0, x, width, false);
				} //end for

				break;
			} //end case

			case 1:
			{
				int ra1 = oldColor>>>2<<31>>>24;
				int rg1 = oldColor>>>1<<31>>>24;
				int rb1 = oldColor<<31>>>24;
				int ra = this.rowStride / 3;

				for(int j = nb; --j >= 0;)
				{
					int ny, offset = j * (width + 7 >>> 3);

					// stop at rows above the page
					if((ny = y + j) < 0)
						break;

					byte[] rdata;
					if((rdata = src[ny]) == null)
					{
						rdata = new byte[this.rowStride];
						src[ny] = rdata;
						for(int l = rdata.length; --l >= 0;)
							rdata[l] = -1;
					} //end if

					for(int l = width; --l >= 0;)
					{
						if((maskData[offset + (l>>3)] & 128>>(l&7)) != 0)
						{
							int col = x + l >>> 3;
							int bit = x + l & 7;
							rdata[col] &= 65407 >>> bit;
							rdata[col] |= ra1 >>> bit;
							int col1 = col + ra;
							rdata[col1] &= 65407 >>> bit;
							rdata[col1] |= rg1 >>> bit;
							int col2 = col1 + ra;
							rdata[col2] &= 65407 >>> bit;
							rdata[col2] |= rb1 >>> bit;
						} //end if

					} //end for

				} //end for

				break;
			} //end case

			case 2:
			{
				for(int j = nb; --j >= 0;)
				{
					int ny, offset = j * (width + 7 >>> 3);

					if((ny = y + j) < 0)
						break;

					byte[] rdata;
					if((rdata = src[ny]) == null)
					{
						rdata = new byte[this.rowStride];
						src[ny] = rdata;
						for(int l = rdata.length; --l >= 0;)
							rdata[l] = (byte)bgColor;
					} //end if

					for(int l = width; --l >= 0;)
						if((maskData[offset + (l>>3)] & 128>>>(l&7)) != 0)
							rdata[x + l] = (byte)oldColor;

				} //end for

				break;
			} //end case

			case 3:
			{
				for(int j = nb; --j >= 0;)
				{
					int ny, offset = j * (width + 7 >>> 3);

					if((ny = y + j) < 0)
						break;

					byte[] rdata;
					if((rdata = src[ny]) == null)
					{
						rdata = new byte[this.rowStride];
						src[ny] = rdata;
						for(int l = rdata.length; --l > 0;)
						{
							rdata[l--] = (byte)bgColor;
							rdata[l] = (byte)(bgColor >> 8);
						} //end for
					} //end if

					for(int l = width; --l >= 0;)
						if((maskData[offset + (l>>3)] & 128>>>(l&7)) != 0)
						{
							int offX = x + l << 1;
							rdata[offX] = (byte)(oldColor >> 8);
							rdata[offX + 1] = (byte)oldColor;
						} //end if

				} //end for

				break;
			} //end case

			case 4:
			{
				for(int j = nb; --j >= 0;)
				{
					int ny, offset = j * (width + 7 >>> 3);

					if((ny = y + j) < 0)
						break;

					byte[] rdata;
					if((rdata = src[ny]) == null)
					{
						rdata = new byte[this.rowStride];
						src[ny] = rdata;
						for(int l = rdata.length; --l > 0;)
						{
							rdata[l--] = (byte)bgColor;
							rdata[l--] = (byte)(bgColor >> 8);
							rdata[l] = (byte)(bgColor >> 16);
						} //end for
					} //end if

					for(int l = width; --l >= 0;)
						if((maskData[offset + (l>>3)] & 128>>(l&7)) != 0)
						{
							int offX = (x + l) * 3;
							rdata[offX] = (byte)(oldColor >> 16);
							rdata[offX + 1] = (byte)(oldColor >> 8);
							rdata[offX + 2] = (byte)oldColor;
						} //end if

				} //end for

				break;
			} //end case

		} //end switch

		if(width > 0 && nb > 0)
			addDirtyRect(x, y, width, nb);

	}

	/**
	 * Draw a string with the current font and color.
	 * @param text string to draw
	 * @param xPixel left position in pixels
	 * @param yPixel baseline position in pixels
	 * @return width of the string in pixels, or 0 if outside the page
	 */
	public int getStringWidth(String text, int xPixel, int yPixel)
	{
		if(!clipBounds.contains(xPixel, yPixel))
			return(0);

		int rr = this.color;

		this.graphics.drawString(text, xPixel, yPixel);

		int stringWidth = this.fontMetrics.stringWidth(text);

		return(stringWidth);

	}

	/**
	 * Draw a 1-bit raster line, scaled to the printer resolution.
	 * @param data raster bits
	 * @param offX left position
	 * @param offY top position
	 * @param scanWidth number of raster bits
	 * @param nr index of this line
	 * @param rightToLeft draw the line as a column if true, else as a row
	 */
	public void fillRaster(byte[] data, int offX, int offY, int scanWidth,
	  int nr, boolean rightToLeft)
	{
		byte[] empty = { 0 };
		int scaleWidth = this.pclResX / this.rasterResX;
		int scaleHeight = this.pclResY / this.rasterResY;
		int bgColor = pendingFont;
		int bits = 0;
		int bitCount = 0;
		int count = 1;
		int minX = 0;
		int maxX = 0;
		int length = data.length;

		// skip leading empty bytes
		int first;
		for(first = 0; first < data.length && data[first] == 0; ++first);

		if(first == data.length)
			return;

		// skip trailing empty bytes
		int last = data.length;
		while(--last > 0 && data[last] == 0);

		if(last < first)
			return;

		int startBit = first << 3;
		++last;
		int endBit = last << 3;

		int px, cols, bit, py;
		if(rightToLeft)
		{
			px = offX - nr * scaleWidth;
			int total = scanWidth;
			cols = 1;
			bit = startBit;
			py = offY + bit * scaleHeight;

			if((count = total - bit) + bit > endBit)
				count = endBit - bit;

			if(py < 0)
			{
				bit -= py / scaleHeight;
				count += py / scaleHeight;
				py = 0;
			} //end if

			// omit if off page
			if(py >= this.size.height || px < 0 || px >= this.size.width)
				return;

			if(py + count * scaleHeight >= this.size.height)
				count = (this.size.height - py) / scaleHeight;

		} //end if
		else
		{
			py = offY + nr * scaleHeight;
			bit = startBit;
			px = offX + bit * scaleWidth;

			if((cols = scanWidth - bit) + bit > endBit)
				cols = endBit - bit;

			if(px < 0)
			{
				bit -= px / scaleWidth;
				cols += px / scaleWidth;
				px = 0;
			} //end if

			// omit if off page
			if(px >= this.size.width || py < 0 || py >= this.size.height)
				return;

			if(px + cols * scaleWidth >= this.size.width)
				cols = (this.size.width - px) / scaleWidth;

		} //end else

		int stride = this.rowStride;
		byte[][] src = this.rowData;
		int minY, maxY;

		if(rightToLeft)
		{
			// load the first raster byte
			if(length > 0)
			{
				if(bit != 0)
				{
					int skip = bit & 7;
					if((bit >>= 3) >= length)
						return;

					bits = data[bit++] << skip + 24;
					bitCount = 8 - skip;
				} //end if
				else
				{
					bits = data[bit++] << 24;
					bitCount = 8;
				} //end else
			} //end if

			int remaining = count;
			int n = Math.min(bitCount, remaining);
			minX = px;
			maxX = px + scaleWidth + 1;
			minY = py;
			maxY = py + remaining * scaleHeight + 1;

			switch(this.pixelFormat)
			{
				case 0:
					if(scaleWidth == 1 && scaleHeight == 1)
					{
						int col = px >>> 3;
						int keep = 65407 >>> (px & 7);

						while(remaining > 0)
						{
							remaining -= n;
							while(--n >= 0)
							{
								if(bits < 0)
								{
									byte[] rdata;
									if((rdata = src[py]) == null)
									{
										rdata = new byte[stride];
										src[py] = rdata;
										for(int l = stride; --l >= 0;)
											rdata[l] = -1;
									} //end if

									rdata[col] &= (byte)keep;
								} //end if

								++py;
								bits <<= 1;
							} //end while

							if(bit >= length)
								break;

							bits = data[bit++] << 24;
							n = remaining < 8 ? remaining : 8;
						} //end while

						break;
					} //end if

					while(remaining > 0)
					{
						remaining -= n;
						while(--n >= 0)
						{
							if(bits < 0)
							{
								for(int row = py; row < py + scaleHeight; ++row)
								{
									byte[] rdata;
									if((rdata = src[row]) == null)
									{
										rdata = new byte[stride];
										src[row] = rdata;
										for(int l = stride; --l >= 0;)
											rdata[l] = -1;
									} //end if

									PclTextRenderer.fillBits(empty, 0, rdata, 0, px / scaleWidth, 1, scaleWidth, false);
								} //end for
							} //end if

							py += scaleHeight;
							bits <<= 1;
						} //end while

						if(bit >= length)
							break;

						bits = data[bit++] << 24;
						n = remaining < 8 ? remaining : 8;
					} //end while

					break;

				case 1:
				{
					int planeStride = stride / 3;

					while(remaining > 0)
					{
						remaining -= n;
						while(--n >= 0)
						{
							if(bits < 0)
							{
								for(int row = py; row < py + scaleHeight; ++row)
								{
									byte[] rdata;
									if((rdata = src[row]) == null)
									{
										rdata = new byte[stride];
										src[row] = rdata;
										for(int l = stride; --l >= 0;)
											rdata[l] = -1;
									} //end if

									PclTextRenderer.fillBits(empty, 0, rdata, 0, px / scaleWidth, 1, scaleWidth, true);
									PclTextRenderer.fillBits(empty, 0, rdata, planeStride, px / scaleWidth, 1, scaleWidth, true);
									PclTextRenderer.fillBits(empty, 0, rdata, planeStride << 1, px / scaleWidth, 1, scaleWidth, true);
								} //end for
							} //end if

							py += scaleHeight;
							bits <<= 1;
						} //end while

						if(bit >= length)
							break;

						bits = data[bit++] << 24;
						n = remaining < 8 ? remaining : 8;
					} //end while

					break;
				} //end case

				case 2:
					while(remaining > 0)
					{
						remaining -= n;
						while(--n >= 0)
						{
							if(bits < 0)
							{
								for(int row = py; row < py + scaleHeight; ++row)
								{
									byte[] rdata;
									if((rdata = src[row]) == null)
									{
										rdata = new byte[stride];
										src[row] = rdata;
										for(int l = stride; --l >= 0;)
											rdata[l] = (byte)bgColor;
									} //end if

									for(int c = px; c < px + scaleWidth; ++c)
										rdata[c] = 0;
								} //end for
							} //end if

							py += scaleHeight;
							bits <<= 1;
						} //end while

						if(bit >= length)
							break;

						bits = data[bit++] << 24;
						n = remaining < 8 ? remaining : 8;
					} //end while

					break;

				case 3:
					while(remaining > 0)
					{
						remaining -= n;
						while(--n >= 0)
						{
							if(bits < 0)
							{
								for(int row = py; row < py + scaleHeight; ++row)
								{
									byte[] rdata;
									if((rdata = src[row]) == null)
									{
										rdata = new byte[stride];
										src[row] = rdata;
										for(int l = stride; --l > 0;)
										{
											rdata[l--] = (byte)bgColor;
											rdata[l] = (byte)(bgColor >> 8);
										} //end for
									} //end if

									int pos = px << 1;
									for(int c = 0; c < scaleWidth; ++c)
									{
										rdata[pos++] = 0;
										rdata[pos++] = 0;
									} //end for
								} //end for
							} //end if

							py += scaleHeight;
							bits <<= 1;
						} //end while

						if(bit >= length)
							break;

						bits = data[bit++] << 24;
						n = remaining < 8 ? remaining : 8;
					} //end while

					break;

				case 4:
					while(remaining > 0)
					{
						remaining -= n;
						while(--n >= 0)
						{
							if(bits < 0)
							{
								for(int row = py; row < py + scaleHeight; ++row)
								{
									byte[] rdata;
									if((rdata = src[row]) == null)
									{
										rdata = new byte[stride];
										src[row] = rdata;
										for(int l = stride; --l > 0;)
										{
											rdata[l--] = (byte)bgColor;
											rdata[l--] = (byte)(bgColor >> 8);
											rdata[l] = (byte)(bgColor >> 16);
										} //end for
									} //end if

									int pos = px * 3;
									for(int c = 0; c < scaleWidth; ++c)
									{
										rdata[pos++] = 0;
										rdata[pos++] = 0;
										rdata[pos++] = 0;
									} //end for
								} //end for
							} //end if

							py += scaleHeight;
							bits <<= 1;
						} //end while

						if(bit >= length)
							break;

						bits = data[bit++] << 24;
						n = remaining < 8 ? remaining : 8;
					} //end while

					break;

			} //end switch

		} //end if
		else
		{
			int n = Math.min(0, cols);
			int x = px;
			minY = py;
			maxY = py + scaleHeight + 1;

			switch(this.pixelFormat)
			{
				case 0:
					if(scaleWidth == 1 && scaleHeight == 1)
					{
						byte[] rdata;
						if((rdata = src[py]) == null)
						{
							rdata = new byte[stride];
							src[py] = rdata;
							for(int l = stride; --l >= 0;)
								rdata[l] = -1;
						} //end if

						PclTextRenderer.copyBits(data, 0, bit, rdata, 0, px, cols, false);
					} //end if
					else
					{
						for(int row = py; row < py + scaleHeight; ++row)
						{
							byte[] rdata;
							if((rdata = src[row]) == null)
							{
								rdata = new byte[stride];
								src[row] = rdata;
								for(int l = stride; --l >= 0;)
									rdata[l] = -1;
							} //end if

							PclTextRenderer.fillBits(data, bit, rdata, 0, x / scaleWidth, cols, scaleWidth, false);
						} //end for
					} //end else

					minX = x;
					maxX = x + cols * scaleWidth + 1;
					break;

				case 1:
				{
					int planeStride = stride / 3;

					for(int row = py; row < py + scaleHeight; ++row)
					{
						byte[] rdata;
						if((rdata = src[row]) == null)
						{
							rdata = new byte[stride];
							src[row] = rdata;
							for(int l = stride; --l >= 0;)
								rdata[l] = -1;
						} //end if

						PclTextRenderer.fillBits(data, bit, rdata, 0, x / scaleWidth, cols, scaleWidth, false);
						PclTextRenderer.fillBits(data, bit, rdata, planeStride, x / scaleWidth, cols, scaleWidth, false);
						PclTextRenderer.fillBits(data, bit, rdata, planeStride << 1, x / scaleWidth, cols, scaleWidth, false);
					} //end for

					minX = x;
					maxX = x + cols * scaleWidth + 1;
					break;
				} //end case

				case 2:
					// load the first raster byte
					if(length > 0)
					{
						if(bit != 0)
						{
							int skip = bit & 7;
							if((bit >>= 3) >= length)
								return;

							bits = data[bit++] << skip + 24;
							n = 8 - skip;
						} //end if
						else
						{
							bits = data[bit++] << 24;
							n = 8;
						} //end else
					} //end if

					for(int row = 0; row < scaleHeight; ++row)
					{
						if(src[py + row] == null)
						{
							byte[] rdata = new byte[stride];
							src[py + row] = rdata;
							for(int l = stride; --l >= 0;)
								rdata[l] = (byte)bgColor;
						} //end if
					} //end for

					while(cols > 0)
					{
						cols -= n;
						while(--n >= 0)
						{
							if(bits < 0)
							{
								for(int row = 0; row < scaleHeight; ++row)
								{
									byte[] rdata = src[py + row];
									for(int c = x; c < x + scaleWidth; ++c)
										rdata[c] = 0;
								} //end for

								if(minX == 0)
									minX = x;

								maxX = x + scaleWidth + 1;
							} //end if

							x += scaleWidth;
							bits <<= 1;
						} //end while

						if(bit >= length)
							break;

						bits = data[bit++] << 24;
						n = cols < 8 ? cols : 8;
					} //end while

					break;

				case 3:
					// load the first raster byte
					if(length > 0)
					{
						if(bit != 0)
						{
							int skip = bit & 7;
							if((bit >>= 3) >= length)
								return;

							bits = data[bit++] << skip + 24;
							n = 8 - skip;
						} //end if
						else
						{
							bits = data[bit++] << 24;
							n = 8;
						} //end else
					} //end if

					for(int row = 0; row < scaleHeight; ++row)
					{
						if(src[py + row] == null)
						{
							byte[] rdata = new byte[stride];
							src[py + row] = rdata;
							for(int l = stride; --l > 0;)
							{
								rdata[l--] = (byte)bgColor;
								rdata[l] = (byte)(bgColor >> 8);
							} //end for
						} //end if
					} //end for

					while(cols > 0)
					{
						cols -= n;
						while(--n >= 0)
						{
							if(bits < 0)
							{
								if(minX == 0)
									minX = x;

								for(int row = 0; row < scaleHeight; ++row)
								{
									int pos = x << 1;
									byte[] rdata = src[py + row];
									for(int c = 0; c < scaleWidth; ++c)
									{
										rdata[pos++] = 0;
										rdata[pos++] = 0;
									} //end for
								} //end for

								maxX = x + scaleWidth;
							} //end if

							x += scaleWidth;
							bits <<= 1;
						} //end while

						if(bit >= length)
							break;

						bits = data[bit++] << 24;
						n = cols < 8 ? cols : 8;
					} //end while

					break;

				case 4:
					// load the first raster byte
					if(length > 0)
					{
						if(bit != 0)
						{
							int skip = bit & 7;
							if((bit >>= 3) >= length)
								return;

							bits = data[bit++] << skip + 24;
							n = 8 - skip;
						} //end if
						else
						{
							bits = data[bit++] << 24;
							n = 8;
						} //end else
					} //end if

					for(int row = 0; row < scaleHeight; ++row)
					{
						if(src[py + row] == null)
						{
							byte[] rdata = new byte[stride];
							src[py + row] = rdata;
							for(int l = stride; --l > 0;)
							{
								rdata[l--] = (byte)bgColor;
								rdata[l--] = (byte)(bgColor >> 8);
								rdata[l] = (byte)(bgColor >> 16);
							} //end for
						} //end if
					} //end for

					while(cols > 0)
					{
						cols -= n;
						while(--n >= 0)
						{
							if(bits < 0)
							{
								if(minX == 0)
									minX = x;

								for(int row = 0; row < scaleHeight; ++row)
								{
									byte[] rdata = src[py + row];
									int pos = x * 3;
									for(int c = 0; c < scaleWidth; ++c)
									{
										rdata[pos++] = 0;
										rdata[pos++] = 0;
										rdata[pos++] = 0;
									} //end for
								} //end for

								maxX = x + scaleWidth;
							} //end if

							x += scaleWidth;
							bits <<= 1;
						} //end while

						if(bit >= length)
							break;

						bits = data[bit++] << 24;
						n = cols < 8 ? cols : 8;
					} //end while

					break;

			} //end switch

		} //end else

		if(maxX > minX && maxY > minY)
			addDirtyRect(minX, minY, maxX - minX, maxY - minY);

	}

	/**
	 * Fill an area with a pattern tiled from a given origin.
	 * @param maskData pattern bits, each row padded to a whole byte
	 * @param pixelWidth pattern width eg 16
	 * @param pixelHeight pattern height eg 16
	 * @param offY top of the area
	 * @param offX left of the area
	 * @param hh height of the area
	 * @param ww width of the area
	 * @param originX horizontal pattern origin
	 * @param originY vertical pattern origin
	 * @param replace also set the pixels of clear pattern bits to the background
	 */
	public void fillTiledPattern(byte[] maskData, int pixelWidth, int pixelHeight, int offY, int offX,
	  int hh, int ww, int originX, int originY, boolean replace)
	{
		int bytesPerRow = (pixelWidth + 7) / 8;
		int bgColor = pendingFont;
		int oldColor = this.color;

		// clip to the page
		int rows = Math.min(hh, this.size.height - offY);
		int cols = Math.min(ww, this.size.width - offX);
		if(rows == 0 || cols == 0)
			return;

		int ny = offY + rows;
		int dp;
		if((dp = (ny - originY) % pixelHeight) < 0)
			dp += pixelHeight;

		int offset = dp * bytesPerRow;

		switch(this.pixelFormat)
		{
			case 0:
				while(--ny >= offY)
				{
					byte[] rdata;
					if((rdata = this.rowData[ny]) == null)
					{
						rdata = new byte[this.rowStride];
						this.rowData[ny] = rdata;
						for(int l = rdata.length; --l >= 0;)
							rdata[l] = -1;
					} //end if

					int dx = offX;
					int tx;
					if((tx = (offX - originX) % pixelWidth) < 0)
						tx += pixelWidth;

					// copy the pattern once per tile
					while(dx < offX + cols)
					{
						int n = Math.min(pixelWidth - tx, offX + cols - dx);
						PclTextRenderer.copyBits(maskData, offset, tx, rdata, 0, dx, n, replace);
						dx += n;
						tx = 0;
					} //end while

					if((offset -= bytesPerRow) < 0)
						offset = (pixelHeight - 1) * bytesPerRow;

				} //end while

				break;

			case 1:
			{
				int fgR = oldColor>>>2<<31>>>24;
				int fgG = oldColor>>>1<<31>>>24;
				int fgB = oldColor<<31>>>24;
				int bgR = bgColor>>>2<<31>>>24;
				int bgG = bgColor>>>1<<31>>>24;
				int bgB = bgColor<<31>>>24;
				int ne = this.rowStride / 3;

				while(--ny >= offY)
				{
					byte[] rdata;
					if((rdata = this.rowData[ny]) == null)
					{
						rdata = new byte[this.rowStride];
						this.rowData[ny] = rdata;
						for(int l = rdata.length; --l >= 0;)
							rdata[l] = -1;
					} //end if

					int end = offX + cols;
					int dy;
					if((dy = (end - originX) % pixelWidth) < 0)
						dy += pixelWidth;

					while(--end >= offX)
					{
						if((maskData[offset + (dy>>>3)] >>> (~dy&7) & 1) != 0)
						{
							int ax = end >>> 3;
							int oa = end & 7;
							rdata[ax] &= 65407 >>> oa;
							rdata[ax] |= fgR >>> oa;
							int ax1 = ax + ne;
							rdata[ax1] &= 65407 >>> oa;
							rdata[ax1] |= fgG >>> oa;
							int ax2 = ax1 + ne;
							rdata[ax2] &= 65407 >>> oa;
							rdata[ax2] |= fgB >>> oa;
						} //end if
						else
						if(replace)
						{
							int ax = end >>> 3;
							int oa = end & 7;
							rdata[ax] &= 65407 >>> oa;
							rdata[ax] |= bgR >>> oa;
							int ax1 = ax + ne;
							rdata[ax1] &= 65407 >>> oa;
							rdata[ax1] |= bgG >>> oa;
							int ax2 = ax1 + ne;
							rdata[ax2] &= 65407 >>> oa;
							rdata[ax2] |= bgB >>> oa;
						} //end else if

						if(--dy < 0)
							dy = pixelWidth - 1;
					} //end while

					if((offset -= bytesPerRow) < 0)
						offset = (pixelHeight - 1) * bytesPerRow;

				} //end while

				break;
			} //end case

			case 2:
				while(--ny >= offY)
				{
					byte[] rdata;
					if((rdata = this.rowData[ny]) == null)
					{
						rdata = new byte[this.rowStride];
						this.rowData[ny] = rdata;
						for(int l = rdata.length; --l >= 0;)
							rdata[l] = (byte)bgColor;
					} //end if

					int end = offX + cols;
					int dy;
					if((dy = (end - originX) % pixelWidth) < 0)
						dy += pixelWidth;

					while(--end >= offX)
					{
						if((maskData[offset + (dy>>>3)] >>> (~dy&7) & 1) != 0)
							rdata[end] = (byte)oldColor;
						else
						if(replace)
							rdata[end] = (byte)bgColor;

						if(--dy < 0)
							dy = pixelWidth - 1;
					} //end while

					if((offset -= bytesPerRow) < 0)
						offset = (pixelHeight - 1) * bytesPerRow;

				} //end while

				break;

			case 3:
				while(--ny >= offY)
				{
					byte[] rdata;
					if((rdata = this.rowData[ny]) == null)
					{
						rdata = new byte[this.rowStride];
						this.rowData[ny] = rdata;
						for(int l = rdata.length; --l > 0;)
						{
							rdata[l--] = (byte)bgColor;
							rdata[l] = (byte)(bgColor >> 8);
						} //end for
					} //end if

					int end = offX + cols;
					int dy;
					if((dy = (end - originX) % pixelWidth) < 0)
						dy += pixelWidth;

					while(--end >= offX)
					{
						if((maskData[offset + (dy>>>3)] >>> (~dy&7) & 1) != 0)
						{
							rdata[end << 1] = (byte)(oldColor >> 8);
							rdata[(end << 1) + 1] = (byte)oldColor;
						} //end if
						else
						if(replace)
						{
							rdata[end << 1] = (byte)(bgColor >> 8);
							rdata[(end << 1) + 1] = (byte)bgColor;
						} //end else if

						if(--dy < 0)
							dy = pixelWidth - 1;
					} //end while

					if((offset -= bytesPerRow) < 0)
						offset = (pixelHeight - 1) * bytesPerRow;

				} //end while

				break;

			case 4:
				while(--ny >= offY)
				{
					byte[] rdata;
					if((rdata = this.rowData[ny]) == null)
					{
						rdata = new byte[this.rowStride];
						this.rowData[ny] = rdata;
						for(int l = rdata.length; --l > 0;)
						{
							rdata[l--] = (byte)bgColor;
							rdata[l--] = (byte)(bgColor >> 8);
							rdata[l] = (byte)(bgColor >> 16);
						} //end for
					} //end if

					int end = offX + cols;
					int dy;
					if((dy = (end - originX) % pixelWidth) < 0)
						dy += pixelWidth;

					while(--end >= offX)
					{
						if((maskData[offset + (dy>>>3)] >>> (~dy&7) & 1) != 0)
						{
							rdata[end*3] = (byte)(oldColor >> 16);
							rdata[end*3 + 1] = (byte)(oldColor >> 8);
							rdata[end*3 + 2] = (byte)oldColor;
						} //end if
						else
						if(replace)
						{
							rdata[end*3] = (byte)(bgColor >> 16);
							rdata[end*3 + 1] = (byte)(bgColor >> 8);
							rdata[end*3 + 2] = (byte)bgColor;
						} //end else if

						if(--dy < 0)
							dy = pixelWidth - 1;
					} //end while

					if((offset -= bytesPerRow) < 0)
						offset = (pixelHeight - 1) * bytesPerRow;

				} //end while

				break;

		} //end switch

	}

	/**
	 * Draw a line of color pixels, scaled to the printer resolution.
	 * @param pixelArray pixel values
	 * @param offX left position
	 * @param offY top position
	 * @param scanWidth number of pixels
	 * @param nr index of this line
	 * @param rightToLeft draw the line as a column if true, else as a row
	 */
	public void fillPixels(int[] pixelArray, int offX, int offY, int scanWidth, int nr,
	  boolean rightToLeft) throws Exception
	{
		int scaleWidth = this.pclResX / this.rasterResX;
		int scaleHeight = this.pclResY / this.rasterResY;
		int mask = this.pixelMask;
		int emptyValue = this.altValue;

		int depth;
		if((depth = this.redBits + this.greenBits + this.blueBits) == 0)
			depth = this.alphaBits;

		int minX = 0;
		int minY = 0;
		int maxX = 0;
		int maxY = 0;

		// skip leading empty pixels
		int first;
		for(first = 0; first < pixelArray.length &&
		  (pixelArray[first] & mask) == emptyValue; ++first);

		if(first == pixelArray.length)
			return;

		// skip trailing empty pixels
		int last = pixelArray.length;
		while(--last > 0 && (pixelArray[last] & mask) == emptyValue);

		if(last < first)
			return;

		int spacing = this.spacingOn;
		int bgColor = pendingFont;
		++last;

		int px, pos, py, count;
		if(rightToLeft)
		{
			px = offX - nr * scaleWidth;
			pos = first;
			py = offY + pos * scaleHeight;

			int n;
			if((n = scanWidth - pos) + pos > last)
				n = last - pos;

			if(py < 0)
			{
				pos -= py / scaleHeight;
				n += py / scaleHeight;
				py = 0;
			} //end if

			// omit if off page
			if(py >= this.size.height || px < 0 || px >= this.size.width)
				return;

			if(py + n * scaleHeight >= this.size.height)
				n = (this.size.height - py) / scaleHeight;

			count = n;
		} //end if
		else
		{
			py = offY + nr * scaleHeight;
			pos = first;
			px = offX + pos * scaleWidth;

			if((count = scanWidth - pos) + pos > last)
				count = last - pos;

			if(px < 0)
			{
				pos -= px / scaleWidth;
				count += px / scaleWidth;
				px = 0;
			} //end if

			// omit if off page
			if(px >= this.size.width || py < 0 || py >= this.size.height)
				return;

			if(px + count * scaleWidth >= this.size.width)
				count = (this.size.width - px) / scaleWidth;

		} //end else

		convertPixels(pixelArray, pos, count);

		int stride = this.rowStride;
		byte[][] src = this.rowData;

		if(rightToLeft)
		{
			minX = px;
			maxX = px + scaleWidth + 1;

			switch(this.pixelFormat)
			{
				case 0:
					if(depth > 1)
						throw new Exception("color depth mismatch aaby_pb=1, input=" + depth);

					while(count-- > 0)
					{
						if((pixelArray[pos++] & spacing) != bgColor)
						{
							for(int row = py; row < py + scaleHeight; ++row)
							{
								byte[] rdata;
								if((rdata = src[row]) == null)
								{
									rdata = new byte[stride];
									src[row] = rdata;
									for(int l = rdata.length; --l >= 0;)
										rdata[l] = -1;
								} //end if

								for(int c = px; c < px + scaleWidth; ++c)
									rdata[c >>> 3] |= 128 >>> (c & 7);
							} //end for

							if(minY == 0)
								minY = py;

							maxY = py + scaleHeight + 1;
						} //end if

						py += scaleHeight;
					} //end while

					break;

				case 1:
				{
					if(depth > 3)
						throw new Exception("color depth mismatch aaby_pb=3, input=" + depth);

					int planeStride = stride / 3;

					while(count-- > 0)
					{
						int value;
						if(((value = pixelArray[pos++]) & spacing) != bgColor)
						{
							for(int row = py; row < py + scaleHeight; ++row)
							{
								byte[] rdata;
								if((rdata = src[row]) == null)
								{
									rdata = new byte[stride];
									src[row] = rdata;
									for(int l = rdata.length; --l >= 0;)
										rdata[l] = -1;
								} //end if

								for(int c = px; c < px + scaleWidth; ++c)
								{
									int col = c >>> 3;
									int shift = c & 7;
									int keep = 65407 >> shift;
									rdata[col] &= keep;
									rdata[col] |= (value & 4) << 5 >> shift;
									int col1 = col + planeStride;
									rdata[col1] &= keep;
									rdata[col1] |= (value & 2) << 6 >> shift;
									int col2 = col1 + planeStride;
									rdata[col2] &= keep;
									rdata[col2] |= (value & 1) << 7 >> shift;
								} //end for
							} //end for

							if(minY == 0)
								minY = py;

							maxY = py + scaleHeight + 1;
						} //end if

						py += scaleHeight;
					} //end while

					break;
				} //end case

				case 2:
					if(depth > 8)
						throw new Exception("color depth mismatch aaby_pb=8, input=" + depth);

					while(count-- > 0)
					{
						int value;
						if(((value = pixelArray[pos++]) & spacing) != bgColor)
						{
							for(int row = py; row < py + scaleHeight; ++row)
							{
								byte[] rdata;
								if((rdata = src[row]) == null)
								{
									rdata = new byte[stride];
									src[row] = rdata;
									for(int l = rdata.length; --l >= 0;)
										rdata[l] = (byte)bgColor;
								} //end if

								for(int c = px; c < px + scaleWidth; ++c)
									rdata[c] = (byte)value;
							} //end for

							if(minY == 0)
								minY = py;

							maxY = py + scaleHeight + 1;
						} //end if

						py += scaleHeight;
					} //end while

					break;

				case 3:
					if(depth > 16)
						throw new Exception("color depth mismatch aaby_pb=16, input=" + depth);

					while(count-- > 0)
					{
						int value;
						if(((value = pixelArray[pos++]) & spacing) != bgColor)
						{
							for(int row = py; row < py + scaleHeight; ++row)
							{
								byte[] rdata;
								if((rdata = src[row]) == null)
								{
									rdata = new byte[stride];
									src[row] = rdata;
									for(int l = rdata.length; --l > 0;)
									{
										rdata[l--] = (byte)bgColor;
										rdata[l] = (byte)(bgColor >> 8);
									} //end for
								} //end if

								for(int c = px; c < px + scaleWidth; ++c)
								{
									rdata[c << 1] = (byte)(value >> 8);
									rdata[(c << 1) + 1] = (byte)value;
								} //end for
							} //end for

							if(minY == 0)
								minY = py;

							maxY = py + scaleHeight + 1;
						} //end if

						py += scaleHeight;
					} //end while

					break;

				case 4:
					if(depth > 24)
						throw new Exception("color depth mismatch aaby_pb=24, input=" + depth);

					while(count-- > 0)
					{
						int value;
						if(((value = pixelArray[pos++]) & spacing) != bgColor)
						{
							for(int row = py; row < py + scaleHeight; ++row)
							{
								byte[] rdata;
								if((rdata = src[row]) == null)
								{
									rdata = new byte[stride];
									src[row] = rdata;
									for(int l = rdata.length; --l > 0;)
									{
										rdata[l--] = (byte)bgColor;
										rdata[l--] = (byte)(bgColor >> 8);
										rdata[l] = (byte)(bgColor >> 16);
									} //end for
								} //end if

								for(int c = px; c < px + scaleWidth; ++c)
								{
									rdata[c * 3] = (byte)(value >> 16);
									rdata[c * 3 + 1] = (byte)(value >> 8);
									rdata[c * 3 + 2] = (byte)value;
								} //end for
							} //end for

							if(minY == 0)
								minY = py;

							maxY = py + scaleHeight + 1;
						} //end if

						py += scaleHeight;
					} //end while

					break;

			} //end switch

		} //end if
		else
		{
			int x = px;
			minY = py;
			maxY = py + scaleHeight + 1;

			switch(this.pixelFormat)
			{
				case 0:
					if(depth > 1)
						throw new Exception("color depth mismatch aaby_pb=1, input=" + depth);

					while(count-- > 0)
					{
						if((pixelArray[pos++] & spacing) != bgColor)
						{
							for(int row = py; row < py + scaleHeight; ++row)
							{
								byte[] rdata;
								if((rdata = src[row]) == null)
								{
									rdata = new byte[stride];
									src[row] = rdata;
									for(int l = rdata.length; --l >= 0;)
										rdata[l] = -1;
								} //end if

								for(int c = x; c < x + scaleWidth; ++c)
									rdata[c >>> 3] |= 128 >>> (c & 7);
							} //end for

							if(minX == 0)
								minX = x;

							maxX = x + scaleWidth + 1;
						} //end if

						x += scaleWidth;
					} //end while

					break;

				case 1:
				{
					if(depth > 3)
						throw new Exception("color depth mismatch aaby_pb=3, input=" + depth);

					int planeStride = stride / 3;

					while(count-- > 0)
					{
						int value;
						if(((value = pixelArray[pos++]) & spacing) != bgColor)
						{
							for(int row = py; row < py + scaleHeight; ++row)
							{
								byte[] rdata;
								if((rdata = src[row]) == null)
								{
									rdata = new byte[stride];
									src[row] = rdata;
									for(int l = rdata.length; --l >= 0;)
										rdata[l] = -1;
								} //end if

								for(int c = x; c < x + scaleWidth; ++c)
								{
									int col = c >>> 3;
									int shift = c & 7;
									int keep = 65407 >> shift;
									rdata[col] &= keep;
									rdata[col] |= (value & 4) << 5 >> shift;
									int col1 = col + planeStride;
									rdata[col1] &= keep;
									rdata[col1] |= (value & 2) << 6 >> shift;
									int col2 = col1 + planeStride;
									rdata[col2] &= keep;
									rdata[col2] |= (value & 1) << 7 >> shift;
								} //end for
							} //end for

							if(minX == 0)
								minX = x;

							maxX = x + scaleWidth + 1;
						} //end if

						x += scaleWidth;
					} //end while

					break;
				} //end case

				case 2:
					while(count-- > 0)
					{
						int value;
						if(((value = pixelArray[pos++]) & spacing) != bgColor)
						{
							for(int row = py; row < py + scaleHeight; ++row)
							{
								byte[] rdata;
								if((rdata = src[row]) == null)
								{
									rdata = new byte[stride];
									src[row] = rdata;
									for(int l = rdata.length; --l >= 0;)
										rdata[l] = (byte)bgColor;
								} //end if

								for(int c = x; c < x + scaleWidth; ++c)
									rdata[c] = (byte)value;
							} //end for

							if(minX == 0)
								minX = x;

							maxX = x + scaleWidth + 1;
						} //end if

						x += scaleWidth;
					} //end while

					break;

				case 3:
					while(count-- > 0)
					{
						int value;
						if(((value = pixelArray[pos++]) & spacing) != bgColor)
						{
							for(int row = py; row < py + scaleHeight; ++row)
							{
								byte[] rdata;
								if((rdata = src[row]) == null)
								{
									rdata = new byte[stride];
									src[row] = rdata;
									for(int l = rdata.length; --l > 0;)
									{
										rdata[l--] = (byte)bgColor;
										rdata[l] = (byte)(bgColor >> 8);
									} //end for
								} //end if

								for(int c = x; c < x + scaleWidth; ++c)
								{
									rdata[c << 1] = (byte)(value >> 8);
									rdata[(c << 1) + 1] = (byte)value;
								} //end for
							} //end for

							if(minX == 0)
								minX = x;

							maxX = x + scaleWidth + 1;
						} //end if

						x += scaleWidth;
					} //end while

					break;

				case 4:
					while(count-- > 0)
					{
						int value;
						if(((value = pixelArray[pos++]) & spacing) != bgColor)
						{
							for(int row = py; row < py + scaleHeight; ++row)
							{
								byte[] rdata;
								if((rdata = src[row]) == null)
								{
									rdata = new byte[stride];
									src[row] = rdata;
									for(int l = rdata.length; --l > 0;)
									{
										rdata[l--] = (byte)bgColor;
										rdata[l--] = (byte)(bgColor >> 8);
										rdata[l] = (byte)(bgColor >> 16);
									} //end for
								} //end if

								for(int c = x; c < x + scaleWidth; ++c)
								{
									rdata[c * 3] = (byte)(value >> 16);
									rdata[c * 3 + 1] = (byte)(value >> 8);
									rdata[c * 3 + 2] = (byte)value;
								} //end for
							} //end for

							if(minX == 0)
								minX = x;

							maxX = x + scaleWidth + 1;
						} //end if

						x += scaleWidth;
					} //end while

					break;

			} //end switch

		} //end else

		if(maxX > minX && maxY > minY)
			addDirtyRect(minX, minY, maxX - minX, maxY - minY);

	}

	/**
	 * Fill an area with a fill pattern.
	 * @param patternId pattern kind (0 solid, 1 white, 2 shading, 3 cross-hatch)
	 * @param patternType shading percentage or hatch style
	 * @param offY top of the area
	 * @param offX left of the area
	 * @param hh height of the area
	 * @param ww width of the area
	 * @param originX horizontal pattern origin
	 * @param originY vertical pattern origin
	 */
	public final void writeGlyph(int patternId, int patternType,
	  int offY, int offX, int hh, int ww,
	  int originX, int originY)
	{
		int pixelWidth = 0;
		int pixelHeight = 0;
		byte[] maskData = null;

		if(hh == 0 || ww == 0)
			return;

		boolean replace = false;

		switch(patternId)
		{
			// solid
			case 0:
				pixelWidth = 8;
				pixelHeight = 1;
				maskData = new byte[1];
				maskData[0] = -1;
				break;

			// white
			case 1:
				pixelWidth = 1;
				pixelHeight = 1;
				maskData = new byte[1];
				maskData[0] = 0;
				replace = true;
				break;

			case 2:
				if(patternType == 0)
				{
					pixelWidth = 1;
					pixelHeight = 1;
					maskData = new byte[1];
					maskData[0] = 0;
					replace = true;
				} //end if
				else
				if(patternType == 100)
				{
					pixelWidth = 8;
					pixelHeight = 1;
					maskData = new byte[1];
					maskData[0] = -1;
				} //end else if
				else
				{
					pixelWidth = 16;
					pixelHeight = 16;
					maskData = new byte[32];
				} //end else

				break;

			case 3:
				pixelWidth = 16;
				pixelHeight = 16;
				maskData = new byte[32];

				switch(patternType)
				{
					case 1:
					{
						// horizontal lines
						for(int k = 4; --k >= 0;)
							maskData[k] = -1;

						break;
					}

					case 2:
					{
						// vertical lines
						for(int k = 30; k >= 0; k -= 2)
							maskData[k] = -32;

						break;
					}

					case 3:
					{
						// diagonal lines
						for(int k = 16; --k >= 0;)
							maskData[(k<<1) + 1 - (k>>3)] |= 1<<(k&7);

						break;
					}

					case 4:
					{
						// opposite diagonal lines
						for(int k = 16; --k >= 0;)
							maskData[(k<<1) + (k>>3)] |= 128>>>(k&7);

						break;
					}

					case 5:
					{
						for(int k = 4; --k >= 0;)
							maskData[k] = -1;
						for(int k = 30; k >= 0; k -= 2)
							maskData[k] = -32;

						break;
					}

					case 6:
					{
						for(int k = 16; --k >= 0;)
						{
							maskData[(k<<1) + 1 - (k>>3)] |= 1<<(k&7);
							maskData[(k<<1) + (k>>3)] |= 128>>>(k&7);
						} //end for

						break;
					}

				} //end switch

				break;

		} //end switch

		this.fillTiledPattern(maskData, pixelWidth, pixelHeight,
		  offY, offX, hh, ww, originX, originY, replace);

		if(pixelHeight == 1 && pixelWidth <= 8)
		{
			if(replace && maskData[0] == 0)
			{
				this.graphics.clearRect(offX, offY, ww, hh);
				return;
			} //end if

			if(maskData[0] == -1)
				this.graphics.fillRect(offX, offY, ww, hh);

		} //end if
		else
			addDirtyRect(offX, offY, ww, hh);

	}

	/**
	 * Select the font for text output.
	 * @param symVal typeface
	 * @param px character point size
	 * @param sty character style
	 * @param wt weight
	 * @param proportionalSpaced use a proportional font if true
	 * @param res resolution in pixels per inch
	 * @return width of a typical character in pixels
	 */
	public final int measureChar(int symVal, int px,
	  byte sty, byte wt, boolean proportionalSpaced, int res)
	{
		// choose a font family
		String name;
		if(proportionalSpaced)
			switch(symVal)
			{
				case 0:
				case 4:
				case 6:
				case 52:
					name = "SansSerif";
					break;

				default:
					name = "Serif";
					break;
			} //end switch

		else
			name = "Monospaced";

		int stroke = 0;
		if(sty >= 3)
			stroke = 1;
		if(wt == 1)
			stroke |= 2;

		this.font = new Font(name, stroke, (px*res+71)/72);

		if(this.font == null)
			this.font = new Font("Monospaced", 0, (res*10+71)/72);

		if(this.font != null)
		{
			if(this.graphics != null)
				this.graphics.setFont(this.font);

			Component component = getFrame();

			// retrieve metrics data
			Graphics impl = component.getGraphics();
			Font oldF = impl.getFont();
			impl.setFont(this.font);
			this.fontMetrics = impl.getFontMetrics(this.font);

			this.metricsBounds = new Rectangle(0,
			  this.fontMetrics.getMaxAscent() + 1,
			  this.fontMetrics.getMaxAdvance() + 1,
			  this.fontMetrics.getHeight() + 2);

			this.fontBuffer = component.createImage(this.metricsBounds.width,
			  this.metricsBounds.height);

			if(this.fontGraphics != null)
				this.fontGraphics.dispose();
			this.fontGraphics = this.fontBuffer.getGraphics();
			this.fontGraphics.setFont(this.font);
			impl.setFont(oldF);
			impl.dispose();
			int columns = this.metricsBounds.width;
			int rows = this.metricsBounds.height;

		} //end if

		return(this.fontMetrics.charWidth('r'));

	}

	/**
	 * Sound the bell.
	 */
	public final void resetState()
	{
		getFrame().getToolkit().beep();

	}

	/**
	 * Get the number of pages available in this Pageable.
	 * @return unknown number of pages
	 */
	public int getNumberOfPages()
	{
		return(Pageable.UNKNOWN_NUMBER_OF_PAGES);

	}

	/**
	 * Return the PageFormat of the page.
	 * @param pageIndex the zero based index of the page
	 */
	public PageFormat getPageFormat(int pageIndex)
	  throws IndexOutOfBoundsException
	{
		Paper paper = new Paper();
		double width = this.size.width * 72.0 / this.pclResX;
		double height = this.size.height * 72.0 / this.pclResY;

		if((this.orientation & 1) == 0)
		{
			// size is in points where 72 is equal to 1 inch
			paper.setSize(width, height);
			paper.setImageableArea(0.0, 0.0, width, height);

		} //end if

		else
		{
			paper.setSize(height, width);
			paper.setImageableArea(0.0, 0.0, height, width);

		} //end else

		PageFormat destination = new PageFormat();
		destination.setPaper(paper);

		switch(this.orientation)
		{
			case 1:
				destination.setOrientation(PageFormat.LANDSCAPE);
				break;

			case 3:
				destination.setOrientation(PageFormat.REVERSE_LANDSCAPE);
				break;

			default:
				destination.setOrientation(PageFormat.PORTRAIT);
				break;

		} //end switch

		return(destination);

	}

	/**
	 * Return the Printable instance responsible for rendering the page.
	 * @param pageIndex the zero based index of the page whose Printable
	 * is requested
	 */
	public Printable getPrintable(int pageIndex)
	  throws IndexOutOfBoundsException
	{
		return(this);

	}

}
