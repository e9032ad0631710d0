/*
 * Abstract factory for UI pieces. Subclasses implement the abstract create methods for layouts,
 * constraints, panels, labels, inputs, node trees and menus; the final methods fill in fixed
 * default arguments and forward to them, and the long tail of alias methods each forward to one of
 * those. Static helpers build bounds from position and size, walk handle chains to the nearest
 * ContainerHandle, fill combo boxes from arrays, and load images from URLs or class resources,
 * waiting until each is fully loaded. The shared instance state is the public owner, whose native
 * component createFilteredImage draws on. The node builders always create the node first and only
 * then attach children to it.
 */
package app.awt;

import app.audio.AudioBuffer;
import app.fileio.FileIoPlatform;
import app.fileio.StringUtil;
import hob.tools.ImageTintFilter;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.Image;
import java.awt.Insets;
import java.awt.MediaTracker;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.image.FilteredImageSource;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

public abstract class ComponentBuilder
{
/**
 * Assigned from outside. createFilteredImage casts owner.getNative() to an AWT Component, so owner
 * must be set, with a Component as its native, before that call.
 */
public TitledNode owner;

/**
 * Starts at 1, and nothing in this class changes it; getVersion only reads it.
 */
private int version = 1;

/**
 * One shared instance that getPadding hands out. Insets fields are public and mutable, so callers
 * must not change it, or every user of the padding sees the change.
 */
public static final Insets EMPTY_INSETS = new Insets(0, 0, 0, 0);

/**
 * Joins the frame's location and size into one Rectangle; a frame at (10, 20) sized 300x200 gives
 * x=10, y=20, width=300, height=200.
 */
public static Rectangle boundsOf(WindowNode frame)
	{
	Rectangle result;
	Point pos = frame.getLocation();
	Dimension obj = frame.getSize();
	result = new Rectangle(pos, obj);
	return(result);
	}

/**
 * Same as the WindowNode overload, but reads the widget's position through getPosition instead of
 * getLocation.
 */
public static Rectangle boundsOf(Widget on)
	{
	Rectangle result;
	Point pos = on.getPosition();
	Dimension obj = on.getSize();
	result = new Rectangle(pos, obj);
	return(result);
	}

/**
 * Climbs from on through getHandle links and returns the first widget on the chain that is a
 * ContainerHandle. If the chain reaches null without finding one, it falls back to the owner of
 * on's container. on must not be null, because the fallback dereferences it.
 */
public static ContainerHandle findRootAncestor(Widget on)
	{
	Widget item = on;
	while (item != null)
		{
		// The instanceof test runs before stepping, so on itself is returned when it already is a
		// ContainerHandle.
		if (item instanceof ContainerHandle) return((ContainerHandle)item); item = item.getHandle();
		}
	// Reached only when no widget on the handle chain was a ContainerHandle.
	return(on.getContainer().owner);
	}

/**
 * Adds lim entries of data in order, starting at index jj. A lim of zero or less adds nothing, and
 * jj + lim must not exceed data.length. For data {null, "a", "b"}, jj=1 and lim=2 add "a" and then
 * "b".
 */
private static void addItems(ComboComponent combo, String[] data, int jj, int lim)
	{
	for (; lim > 0; --lim, ++jj)
		combo.addItem((data[jj]));
	}

/**
 * Adds every entry of names, nulls included; an empty array adds nothing, and a null array throws.
 */
public static void addAll(ComboComponent combo, String[] names)
	{
	addItems(combo, names, 0, names.length);
	}

public final int getVersion()
	{
	return(version);
	}

public final TitledNode getOwner()
	{ return(owner); }

/**
 * Implemented by subclasses; createFrame and createTitledNode forward here unchanged.
 */
public abstract WindowNode createItem(ContainerHandle owner, int rel, String itemName);

/**
 * Loads an image synchronously and returns null on any failure instead of throwing. A name
 * containing "://" is opened as a URL, and a malformed URL is reported on standard error. Any
 * other name is looked up as a resource relative to refInstance.
 */
public static Image loadImage(Class<?> refInstance, String resName)
	{
    Image result;
	URL urlObj;
	InputStream strm;
	if (resName.indexOf("://") >= 0)
		{
		try {
	    urlObj = new URL(resName);
	    strm = urlObj.openStream();
		} catch (MalformedURLException ex)
			{ System.err.println("invalid URL " + ex.getMessage()); return(null); }
		catch (IOException ex)
			{ return(null);	}
		}
	else
		{
		// getResourceAsStream returns null for a missing resource, which ends the load here.
		if ((strm = refInstance.getResourceAsStream(resName)) == null)
			return(null);
		}
	try {
	// The whole stream is read into memory so the toolkit can decode the image from a byte array.
	byte[] xxBuf = FileIoPlatform.readAndClose(strm);
    // Toolkit.createImage starts decoding asynchronously; the MediaTracker below blocks until
    // decoding finishes, so callers get a fully loaded image.
    result = Toolkit.getDefaultToolkit().createImage(xxBuf);
	MediaTracker mediaTracker;
	// MediaTracker needs a Component, and this static method has none of its own, so a fresh Panel
	// fills that role.
	mediaTracker = new MediaTracker(new java.awt.Panel());
	mediaTracker.addImage(result, 0);
	// An interrupt ends the wait early and is swallowed, so the image may still be loading when it
	// is returned.
	try { mediaTracker.waitForAll(); } catch (InterruptedException ex) {}
	// Removing the image stops the short-lived tracker from keeping a reference to it.
	mediaTracker.removeImage(result);
	} catch (IOException ex) { return(null); }
    return(result);
    }

/**
* Obtains an Image by loading a resource relative to this class.
@param resName the resource name or URL of the image
@return the Image object, or null if it could not be loaded
*/

public final Image loadImageResource(String resName)
	{
	// getClass() is the runtime subclass, so relative names resolve against that subclass's
	// package, not necessarily app.awt.
	return(loadImage(getClass(), resName));
	}

/**
 * Wraps loadImage for callers that require an image: a null result becomes a FileNotFoundException
 * that names resName.
 */
public static Image loadRequiredImage(Class<?> refInstance, String resName) throws IOException
	{
    Image result;
	if ((result = loadImage(refInstance, resName)) == null)
	    throw(new FileNotFoundException(("Unable to get resource " + resName)));
    return(result);
    }

/**
 * Decodes src1 into an image on the owner's native component. If the decoder reports alpha through
 * supportAlpha, that image is returned as it is and mask is never read. Otherwise mask is decoded
 * too, and the source goes through an ImageTintFilter built from the mask and white. The method
 * waits for the filtered result before flushing both inputs.
 */
public final Image createFilteredImage(InputStream src1, InputStream mask) throws IOException
	{
	Component comp;
	comp = (Component)owner.getNative();
	boolean supportAlpha[];
	// A one-element array serves as an out-parameter that AudioBuffer.decode can set.
	supportAlpha = new boolean[1];
	Image originalImg = comp.createImage(AudioBuffer.decode(src1, supportAlpha));
	// When the flag is true, no mask is applied; the early return skips the mask stream entirely.
	if (supportAlpha[0] == true)
		return(originalImg);
	Image maskImg = comp.createImage(AudioBuffer.decode(mask, null));
	ImageTintFilter tintFilter = new ImageTintFilter(maskImg, Color.white);
    // The result is produced from the original image's source through the filter, and the tracker
    // below waits until it is complete.
    Image result = comp.createImage(new FilteredImageSource(originalImg.getSource(), tintFilter));
	MediaTracker mediaTracker;
	// Here the owner's component serves the tracker, unlike the throwaway Panel in loadImage.
	mediaTracker = new MediaTracker(comp);
	mediaTracker.addImage(result, 0);
	try { mediaTracker.waitForAll(); } catch (InterruptedException ex) {}
	mediaTracker.removeImage(result);
	// Both inputs are flushed only after the result has loaded, because the result is produced
	// from their data.
	originalImg.flush(); maskImg.flush();
    return(result);
    }

public abstract Object getCursor(int relOption);

public abstract FilteredContainer createDesktop(NativeWidget on);

public abstract Object createSpacingLayout(int optionKey);

/**
 * Forwards to createSpacingLayout with the fixed key 36; getCenterLayout makes the same call.
 */
public final Object getDefaultValue()
	{ return(createSpacingLayout(36)); }

public abstract Object createCardLayout();

public abstract Object createBorderLayout(int relOption, int arg);

public abstract Object createGridBagLayout();

/**
 * The one abstract constraints factory, where every constraints overload and alias ends. The
 * aliases name its nine positions col, row, width, height, weightX, weightY, anchor, fill and
 * margin.
 */
public abstract Object createConstraints(int jj, int wdth, int hgt,
											int minWdth, double prefWdth, double padTop, int relKey, int relObj,
											Insets margin);

/**
 * Forwards all nine arguments unchanged.
 */
public final Object buildConstraints(int jj, int wdth, int hgt,
											int minWdth, double prefWdth, double padTop, int relKey, int relObj,
											Insets margin)
	{ return(createConstraints(jj, wdth, hgt, minWdth, prefWdth, padTop, relKey, relObj, margin)); }

/**
 * Fills weightX with 1.0 and margin with null. Example: (2, 0, 1, 1, 0.5, WEST, BOTH) becomes (2,
 * 0, 1, 1, 1.0, 0.5, WEST, BOTH, null).
 */
public final Object createConstraints(int jj, int alignX, int relY, int wdth, double weightY, int relX, int fill)
	{ return(createConstraints(jj, alignX, relY, wdth, 1.0, weightY, relX, fill, null)); }

/**
 * Short form with height 1, both weights 0.0, a WEST anchor, HORIZONTAL fill and no margin; (0, 3,
 * 2) becomes (0, 3, 2, 1, 0.0, 0.0, WEST, HORIZONTAL, null).
 */
public final Object createConstraints(int jj, int alignY, int wdth)
	{ return(createConstraints(jj, alignY, wdth, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, null)); }

/**
 * Takes height and anchor from the caller but fixes both weights at 0.0, fill at NONE and margin
 * at null.
 */
public final Object createConstraints(int jj, int alignY, int wdth, int relX, int relY)
	{ return(createConstraints(jj, alignY, wdth, relX, 0.0, 0.0, relY, GridBagConstraints.NONE, null)); }

/**
 * The first position is always 0, so jj lands in the second position. Example: (3, 2, m) becomes
 * (0, 3, 2, 1, 0.0, 0.0, WEST, NONE, m). cellInsets and insetCell rely on this shift.
 */
public final Object createConstraints(int jj, int alignY, Insets margin)
	{ return(createConstraints(0, jj, alignY, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, margin)); }

public abstract Object createFlowLayout();

public abstract Object createWeightedGridLayout(GridTrack[] metReference, GridTrack[] sizePref);

/**
 * Fixed shortcut to a card layout.
 */
public final Object getPrimaryValue()
	{ return(createCardLayout()); }

/**
 * Fixed shortcut to a border layout with both arguments 0.
 */
public final Object getBaseOption()
	{ return(createBorderLayout(0, 0)); }

/**
 * Fixed shortcut to a flow layout.
 */
public final Object getTertiaryValue()
	{ return(createFlowLayout()); }

public abstract void showCard(NativeWidget on, String text);

public abstract void setBorderGap(NativeWidget on, int gap);

public abstract NativeWidget createPanel(NativeWidget on, Object shape, Object userObj, Insets margins, int flags, Object relObj);

public abstract TooltipComponent createNinePatch(NativeWidget on, Object shape, String text, int titleCase, Dimension size);

public abstract TooltipComponent createNinePatch(NativeWidget on, Object shape, String text, Insets margins, int titleCase, Dimension size);

/**
 * Fills titleCase with 9 and size with null; the addImage, placeImage, createImage and
 * createTooltip aliases land here.
 */
public final TooltipComponent createTooltipComponent(NativeWidget on, Object shape, String text)
	{ TooltipComponent result; result = createNinePatch(on, shape, text, 9, null); return(result); }

public abstract LabeledComponent createLabel(NativeWidget on, Object shape, String text);

public abstract LabeledComponent createLabelPanel(NativeWidget on, Object shape, String text, int titleCase, int labelID);

/**
 * Passes 0 for both titleCase and labelID.
 */
public final LabeledComponent createWrappedLabel(NativeWidget on, Object shape, String text)
	{ LabeledComponent result; result = createLabelPanel(on, shape, text, 0, 0); return(result); }

/**
 * Text with no carriage return and no line feed gets a plain createLabel, and any line break
 * switches to createWrappedLabel. "Name" takes the first branch and "Line1\nLine2" the second.
 * text must not be null.
 */
public final LabeledComponent createLabelAuto(NativeWidget on, Object shape, String text)
	{
	if (text.indexOf('\r') < 0 && text.indexOf('\n') < 0)
		return(createLabel(on, shape, text));
	return(createWrappedLabel(on, shape, text));
	}

/**
 * Chooses the widget from choices. A null array gives a plain text input of the given width, and
 * width is used only in that case. A first entry of null gives an editable combo holding the
 * remaining entries, and any other array gives a non-editable combo with every entry. Example:
 * {null, "a", "b"} yields an editable combo holding "a" and "b".
 */
public final TextComponent createInputField(NativeWidget on, Object shape, int width, String[] choices)
	{
	if (choices != null)
		{
		// a leading null entry asks for an editable combo box
		if (choices.length > 0 && choices[0] == null)
			{
			ComboComponent combo;
			// Starting at index 1 with length - 1 items skips the marker, so {null} alone gives an
			// empty editable combo.
			addItems(combo = createComboBox(on, shape, true), choices, 1, choices.length - 1);
			return(combo);
			}
		ComboComponent combo;
		// An empty array also takes this branch and produces an empty non-editable combo.
		addAll(combo = createComboBox(on, shape, false), choices);
		return(combo);
		}
	return(createPlainTextInput(on, shape, width));
	}

public abstract ActionComponent createDefaultButton(NativeWidget on, Object shape, String name);

public abstract ActionComponent createImageButton(NativeWidget on, Object shape, String arg);

protected abstract ReadOnlyText createTextField(NativeWidget on, Object shape, int width, char itemKey, int wdthKey);

/**
 * Passes '*' with 0; addPasswordField routes here.
 */
public final ReadOnlyText createTextInput(NativeWidget on, Object shape, int width)
	{ ReadOnlyText result; result = createTextField(on, shape, width, '*', 0); return(result); }

/**
 * Passes character 0 with 1; the plain text-field aliases and the fallback in createInputField use
 * this form.
 */
public final ReadOnlyText createPlainTextInput(NativeWidget on, Object shape, int width)
	{ ReadOnlyText result; result = createTextField(on, shape, width, (char)0, 1); return(result); }

public abstract ReadOnlyText createTextArea(NativeWidget on, Object shape, int rows, int cols, int flags, int scrollBars);

/**
 * Fixes rows at 10, flags at 4 and scrollBars at 0, leaving only the column count to the caller.
 */
public final ReadOnlyText createMultilineText(NativeWidget on, Object shape, int cols)
	{ ReadOnlyText result; result = createTextArea(on, shape, 10, cols, 4, 0); return(result); }

public abstract SelectableComponent createCheckBox(NativeWidget on, Object shape, String text, boolean check);

/**
 * Always starts unchecked.
 */
public final SelectableComponent createCheckBoxOff(NativeWidget on, Object shape, String text)
	{ SelectableComponent result; result = createCheckBox(on, shape, text, false); return(result); }

public abstract SelectableComponent createRadioButton(NativeWidget on, Object shape, String text, Object optGroup, boolean check);

/**
 * This four-argument form starts unchecked; addRadio goes further and also passes a null group.
 */
public final SelectableComponent createRadioButton(NativeWidget on, Object shape, String text, Object optGroup)
	{ SelectableComponent result; result = createRadioButton(on, shape, text, optGroup, false); return(result); }

public abstract ComboComponent createComboBox(NativeWidget on, Object shape, boolean editable);

/**
 * Non-editable; every combo or choice alias that has no editable flag comes through here.
 */
public final ComboComponent createComboBox(NativeWidget on, Object shape)
	{ ComboComponent result; result = createComboBox(on, shape, false); return(result); }

public abstract ListComponent createScrollPane(NativeWidget on, Object shape);

public final ListComponent createListView(NativeWidget on, Object shape)
	{ ListComponent result; result = createScrollPane(on, shape); return(result); }

public abstract Object createButtonGroup();

public abstract ImageListComponent createImageList(NativeWidget on, Object shape, String[] labels);

public final ImageListComponent createImageListFromLabels(NativeWidget on, Object shape, String[] labels)
	{ ImageListComponent result; result = createImageList(on, shape, labels); return(result); }

public abstract NativeHandleNode createTabbedPane(NativeWidget on, Object shape, int curveKey);

/**
 * Passes 0 as curveKey; createTabs reaches createTabbedPane through this method.
 */
public final NativeHandleNode createNativeHandle(NativeWidget on, Object shape)
	{ NativeHandleNode result; result = createTabbedPane(on, shape, 0); return(result); }

public abstract NativeWidget createTabPanel(NativeHandleNode container, String cmdText, Object shape, Insets margins);

/**
 * Not final, unlike most forwarders, so a subclass may override it. addTab and its aliases call
 * createTabPanel directly and bypass any such override.
 */
public NativeWidget addNativeHandleWidget(NativeHandleNode container, String cmdText, Object shape, Insets margins)
	{ NativeWidget result; result = createTabPanel(container, cmdText, shape, margins); return(result); }

public abstract NativeWidget createLayoutContainer(NativeWidget on, Object shape, int imageKey);

public final NativeWidget createFiller(NativeWidget on, Object shape, int imageKey)
	{ NativeWidget result; result = createLayoutContainer(on, shape, imageKey); return(result); }

/**
 * Uses the fixed key 36; addButtonPanel, createFlowPanel and placeRegion all get this default.
 */
public final NativeWidget createDefaultFiller(NativeWidget on, Object shape)
	{ NativeWidget result; result = createLayoutContainer(on, shape, 36); return(result); }

public abstract NativeWidget createTitledPanel(NativeWidget on, Object shape, Object userObj, String text);

/**
 * Also not final; the titled addPanel, addGroup and similar aliases call createTitledPanel
 * directly and bypass any override here.
 */
public NativeWidget addTextWidget(NativeWidget on, Object shape, Object userObj, String text)
	{ NativeWidget result; result = createTitledPanel(on, shape, userObj, text); return(result); }

/**
 * Always passes a null relObj.
 */
public final NativeWidget addWidget(NativeWidget on, Object shape, Object userObj, Insets margins, int flags)
	{ NativeWidget result; result = createPanel(on, shape, userObj, margins, flags, null); return(result); }

/**
 * Passes null margins and flags 0; the three-argument panel aliases come through here.
 */
public final NativeWidget addWidget(NativeWidget on, Object shape, Object userObj)
	{ NativeWidget result; result = addWidget(on, shape, userObj, null, 0); return(result); }

/**
 * Keeps relObj but fixes margins at null and flags at 0.
 */
public final NativeWidget addWidget(NativeWidget on, Object shape, Object userObj, Object relObj)
	{ NativeWidget result; result = createPanel(on, shape, userObj, null, 0, relObj); return(result); }

public abstract Object createBevelBorder();

public abstract Object createKeyEventArgs(int optionKey, int arg);

public abstract TraversableNode createNode(ContainerHandle given, String givenType);

protected abstract ChildContainer attachChild(TraversableNode on, int maxItems, String[] menuTerms, String[] initValues, int flags);

protected abstract ChildContainer attachChildWidgets(TraversableNode on, int maxItems, String[] initValues, int flags, NativeWidget[] dest);

protected abstract ChildContainer attachChildNamed(TraversableNode on, String relTitle, String[] icons, NativeWidget[] dest);

/**
 * The node must exist before children can be attached to it, so createNode runs first. The
 * ChildContainer that attachChildWidgets returns is not kept, and only the root reaches the
 * caller.
 */
public final TraversableNode createNodeWithChildren(ContainerHandle given, int maxItems, String givenType, String[] menuTerms, int flags, NativeWidget[] dest)
	{
	TraversableNode root = createNode(given, givenType);
	attachChildWidgets(root, maxItems, menuTerms, flags, dest);
	return(root);
	}

/**
 * Same order as createNodeWithChildren, attaching through attachChildNamed; its result is
 * discarded as well.
 */
public final TraversableNode createNodeWithTitle(ContainerHandle given, String relTitle, String givenType, String[] icons, NativeWidget[] dest)
	{
	TraversableNode root = createNode(given, givenType);
	attachChildNamed(root, relTitle, icons, dest);
	return(root);
	}

/**
 * Splits text at each line feed and hands the lines to attachChild as the node's terms.
 * StringTokenizer drops empty tokens, so blank lines vanish: "a\n\nb" gives {"a", "b"}. Carriage
 * returns stay inside the lines, and empty text produces no tokens.
 */
public final TraversableNode createNodeFromText(ContainerHandle given, int maxItems, String givenType, String text, String[] initValues, int flags)
	{
    java.util.Vector<String> vec;
	vec = new java.util.Vector<String>();
	// The loop body is empty; collecting happens in the update clause, one token per pass.
	for (java.util.StringTokenizer fragments = new java.util.StringTokenizer(text, "\n"); fragments.hasMoreTokens(); vec.addElement(fragments.nextToken()));
	String[] lines = StringUtil.toArray(vec);
	TraversableNode root = createNode(given, givenType);
	attachChild(root, maxItems, lines, initValues, flags);
	return(root);
	}

public final TraversableNode createNodeFromText(ContainerHandle given, int maxItems, String givenType, String text, String[] initValues)
	{ return(createNodeFromText(given, maxItems, givenType, text, initValues, -1)); }

public final TraversableNode createNodeFromText(ContainerHandle given, String givenType, String text, String[] initValues)
	{ return(createNodeFromText(given, 0, givenType, text, initValues, -1)); }

public abstract SwingWrapper createMenuBar(TitledNode frame);

public abstract SwingWrapper createMenu(SwingWrapper parent, String caption);

public abstract ActionItem createMenuItem(SwingWrapper parent, String caption);

public abstract ToggleItem createCheckBoxMenuItem(SwingWrapper parent, String caption);

// The callers name the members above in other ways; each of the following is the member it calls.

public final Object borderLayout(int hgap, int vgap)
	{ return(createBorderLayout(hgap, vgap)); }

/**
 * Zero-argument form; it makes the same call as getBaseOption and the other no-argument border
 * aliases below.
 */
public final Object createBorderLayout()
	{ return(createBorderLayout(0, 0)); }

/**
 * Like sizedLayout, spacing, createSpacer and padding, passes both gaps through by position: hgap
 * becomes relOption and vgap becomes arg.
 */
public final Object createGapLayout(int hgap, int vgap)
	{ return(createBorderLayout(hgap, vgap)); }

public final Object sizedLayout(int hgap, int vgap)
	{ return(createBorderLayout(hgap, vgap)); }

public final Object spacing(int hgap, int vgap)
	{ return(createBorderLayout(hgap, vgap)); }

public final Object createSpacer(int hgap, int vgap)
	{ return(createBorderLayout(hgap, vgap)); }

public final Object padding(int hgap, int vgap)
	{ return(createBorderLayout(hgap, vgap)); }

public final Object defaultLayout()
	{ return(createBorderLayout(0, 0)); }

public final Object plainBorderLayout()
	{ return(createBorderLayout(0, 0)); }

/**
 * getTopStyle, getTopLayout, getButtonLayout and getGroupStyle all produce the same zero-gap
 * border layout.
 */
public final Object getTopStyle()
	{ return(createBorderLayout(0, 0)); }

public final Object getTopLayout()
	{ return(createBorderLayout(0, 0)); }

public final Object getButtonLayout()
	{ return(createBorderLayout(0, 0)); }

public final Object getGroupStyle()
	{ return(createBorderLayout(0, 0)); }

/**
 * cardLayout, getCenterStyle and getDefaultLayout all return the result of createCardLayout, as
 * getPrimaryValue does.
 */
public final Object cardLayout()
	{ return(createCardLayout()); }

public final Object getCenterStyle()
	{ return(createCardLayout()); }

public final Object getDefaultLayout()
	{ return(createCardLayout()); }

/**
 * Five aliases for createGridBagLayout, none of which takes arguments.
 */
public final Object gridBagLayout()
	{ return(createGridBagLayout()); }

public final Object createGridLayout()
	{ return(createGridBagLayout()); }

public final Object createLayout()
	{ return(createGridBagLayout()); }

public final Object getGridLayout()
	{ return(createGridBagLayout()); }

public final Object getFillLayout()
	{ return(createGridBagLayout()); }

public final Object flowLayout()
	{ return(createFlowLayout()); }

public final Object createRowLayout()
	{ return(createFlowLayout()); }

/**
 * columns go to metReference and rows go to sizePref.
 */
public final Object gridLayout(GridTrack[] columns, GridTrack[] rows)
	{ return(createWeightedGridLayout(columns, rows)); }

/**
 * Shares its name with the no-argument createGridLayout, which returns a grid-bag layout instead;
 * the argument count decides which factory runs.
 */
public final Object createGridLayout(GridTrack[] columns, GridTrack[] rows)
	{ return(createWeightedGridLayout(columns, rows)); }

/**
 * Uses the same fixed key 36 as getDefaultValue.
 */
public final Object getCenterLayout()
	{ return(createSpacingLayout(36)); }

/**
 * Passes alignment straight through as optionKey.
 */
public final Object buttonRow(int alignment)
	{ return(createSpacingLayout(alignment)); }

/**
 * Returns the result of createBevelBorder.
 */
public final Object getFillStyle()
	{ return(createBevelBorder()); }

/**
 * Returns the shared EMPTY_INSETS rather than a new object, so every caller gets the same
 * instance.
 */
public final Insets getPadding()
	{ return(EMPTY_INSETS); }

/**
 * keyCode becomes optionKey and modifiers becomes arg.
 */
public final Object margin(int keyCode, int modifiers)
	{ return(createKeyEventArgs(keyCode, modifiers)); }

/**
 * cursorType passes through as relOption.
 */
public final Object styleFor(int cursorType)
	{ return(getCursor(cursorType)); }

/**
 * createRadioGroup and createGroup both return a fresh result from createButtonGroup.
 */
public final Object createRadioGroup()
	{ return(createButtonGroup()); }

public final Object createGroup()
	{ return(createButtonGroup()); }

/**
 * col, row and width go to the three-argument constraints: height 1, weights 0.0, WEST, HORIZONTAL
 * and no margin.
 */
public final Object cell(int col, int row, int width)
	{ return(createConstraints(col, row, width)); }

public final Object constraints(int col, int row, int width)
	{ return(createConstraints(col, row, width)); }

public final Object rowConstraints(int col, int row, int width)
	{ return(createConstraints(col, row, width)); }

public final Object spanConstraints(int col, int row, int width)
	{ return(createConstraints(col, row, width)); }

/**
 * Five-argument forms take height and anchor from the caller, with weights 0.0, fill NONE and no
 * margin.
 */
public final Object anchoredCell(int col, int row, int width, int height, int anchor)
	{ return(createConstraints(col, row, width, height, anchor)); }

public final Object cell(int col, int row, int width, int height, int anchor)
	{ return(createConstraints(col, row, width, height, anchor)); }

public final Object cellAt(int col, int row, int width, int height, int anchor)
	{ return(createConstraints(col, row, width, height, anchor)); }

public final Object cellConstraints(int col, int row, int width, int height, int anchor)
	{ return(createConstraints(col, row, width, height, anchor)); }

public final Object constraints(int col, int row, int width, int height, int anchor)
	{ return(createConstraints(col, row, width, height, anchor)); }

public final Object labelConstraints(int col, int row, int width, int height, int anchor)
	{ return(createConstraints(col, row, width, height, anchor)); }

public final Object layoutParams(int col, int row, int width, int height, int anchor)
	{ return(createConstraints(col, row, width, height, anchor)); }

/**
 * Seven-argument forms fix weightX at 1.0 and margin at null; cellWeighted(0, 1, 2, 1, 0.5, WEST,
 * BOTH) ends as (0, 1, 2, 1, 1.0, 0.5, WEST, BOTH, null).
 */
public final Object cellWeighted(int col, int row, int width, int height, double weightY, int anchor, int fill)
	{ return(createConstraints(col, row, width, height, weightY, anchor, fill)); }

public final Object constraints(int col, int row, int width, int height, double weightY, int anchor, int fill)
	{ return(createConstraints(col, row, width, height, weightY, anchor, fill)); }

public final Object fieldConstraints(int col, int row, int width, int height, double weightY, int anchor, int fill)
	{ return(createConstraints(col, row, width, height, weightY, anchor, fill)); }

public final Object gridConstraints(int col, int row, int width, int height, double weightY, int anchor, int fill)
	{ return(createConstraints(col, row, width, height, weightY, anchor, fill)); }

public final Object layoutParams(int col, int row, int width, int height, double weightY, int anchor, int fill)
	{ return(createConstraints(col, row, width, height, weightY, anchor, fill)); }

public final Object weightedCell(int col, int row, int width, int height, double weightY, int anchor, int fill)
	{ return(createConstraints(col, row, width, height, weightY, anchor, fill)); }

public final Object weightedConstraints(int col, int row, int width, int height, double weightY, int anchor, int fill)
	{ return(createConstraints(col, row, width, height, weightY, anchor, fill)); }

/**
 * Nine-argument forms reach the abstract factory with every value unchanged.
 */
public final Object cellFull(int col, int row, int width, int height, double weightX, double weightY, int anchor, int fill, Insets margin)
	{ return(createConstraints(col, row, width, height, weightX, weightY, anchor, fill, margin)); }

public final Object constraints(int col, int row, int width, int height, double weightX, double weightY, int anchor, int fill, Insets margin)
	{ return(createConstraints(col, row, width, height, weightX, weightY, anchor, fill, margin)); }

public final Object gridBag(int col, int row, int width, int height, double weightX, double weightY, int anchor, int fill, Insets margin)
	{ return(createConstraints(col, row, width, height, weightX, weightY, anchor, fill, margin)); }

public final Object gridConstraints(int col, int row, int width, int height, double weightX, double weightY, int anchor, int fill, Insets margin)
	{ return(createConstraints(col, row, width, height, weightX, weightY, anchor, fill, margin)); }

public final Object gridConstraintsInsets(int col, int row, int width, int height, double weightX, double weightY, int anchor, int fill, Insets margin)
	{ return(createConstraints(col, row, width, height, weightX, weightY, anchor, fill, margin)); }

public final Object insetConstraints(int col, int row, int width, int height, double weightX, double weightY, int anchor, int fill, Insets margin)
	{ return(createConstraints(col, row, width, height, weightX, weightY, anchor, fill, margin)); }

/**
 * row and width shift one place right because the target fixes the first position at 0:
 * cellInsets(4, 2, m) ends as (0, 4, 2, 1, 0.0, 0.0, WEST, NONE, m).
 */
public final Object cellInsets(int row, int width, Insets margin)
	{ return(createConstraints(row, width, margin)); }

public final Object insetCell(int row, int width, Insets margin)
	{ return(createConstraints(row, width, margin)); }

/**
 * Three-argument panel aliases pass layout in as userObj, with null margins, flags 0 and a null
 * relObj.
 */
public final NativeWidget addPanel(NativeWidget on, Object shape, Object layout)
	{ return(addWidget(on, shape, layout)); }

public final NativeWidget addCellPanel(NativeWidget on, Object shape, Object layout)
	{ return(addWidget(on, shape, layout)); }

public final NativeWidget addRegion(NativeWidget on, Object shape, Object layout)
	{ return(addWidget(on, shape, layout)); }

public final NativeWidget addSubPanel(NativeWidget on, Object shape, Object layout)
	{ return(addWidget(on, shape, layout)); }

public final NativeWidget addPanelAt(NativeWidget on, Object shape, Object layout)
	{ return(addWidget(on, shape, layout)); }

public final NativeWidget placeIn(NativeWidget on, Object shape, Object layout)
	{ return(addWidget(on, shape, layout)); }

public final NativeWidget createPanelCenter(NativeWidget on, Object shape, Object layout)
	{ return(addWidget(on, shape, layout)); }

/**
 * This three-argument createPanel is an alias; the six-argument createPanel is the abstract
 * factory it reaches.
 */
public final NativeWidget createPanel(NativeWidget on, Object shape, Object layout)
	{ return(addWidget(on, shape, layout)); }

/**
 * border becomes relObj, while margins stay null and flags stay 0.
 */
public final NativeWidget addPanel(NativeWidget on, Object shape, Object layout, Object border)
	{ return(addWidget(on, shape, layout, border)); }

/**
 * Supplies margins but fixes flags at 0.
 */
public final NativeWidget addPaddedRegion(NativeWidget on, Object shape, Object layout, Insets margins)
	{ return(addWidget(on, shape, layout, margins, 0)); }

/**
 * Five-argument aliases pass margins and flags, and always a null relObj.
 */
public final NativeWidget addBorderedPanel(NativeWidget on, Object shape, Object layout, Insets margins, int flags)
	{ return(addWidget(on, shape, layout, margins, flags)); }

public final NativeWidget addPanelEx(NativeWidget on, Object shape, Object layout, Insets margins, int flags)
	{ return(addWidget(on, shape, layout, margins, flags)); }

public final NativeWidget createDialogPanel(NativeWidget on, Object shape, Object layout, Insets margins, int flags)
	{ return(addWidget(on, shape, layout, margins, flags)); }

public final NativeWidget createPanelWith(NativeWidget on, Object shape, Object layout, Insets margins, int flags)
	{ return(addWidget(on, shape, layout, margins, flags)); }

/**
 * This createDialog overload takes a NativeWidget and builds a panel; the ContainerHandle
 * overloads further down build node trees instead.
 */
public final NativeWidget createDialog(NativeWidget on, Object shape, Object layout, Insets margins, int flags)
	{ return(addWidget(on, shape, layout, margins, flags)); }

public final NativeWidget createBorderPanel(NativeWidget on, Object shape, Object layout, Insets margins, int flags)
	{ return(addWidget(on, shape, layout, margins, flags)); }

/**
 * With a String fourth argument, addPanel builds a titled panel rather than a plain one. Java
 * picks the overload by the static type of that argument, so a title typed as Object goes to the
 * border form.
 */
public final NativeWidget addPanel(NativeWidget on, Object shape, Object layout, String title)
	{ return(createTitledPanel(on, shape, layout, title)); }

public final NativeWidget addGroup(NativeWidget on, Object shape, Object layout, String title)
	{ return(createTitledPanel(on, shape, layout, title)); }

public final NativeWidget addTitledPanel(NativeWidget on, Object shape, Object layout, String title)
	{ return(createTitledPanel(on, shape, layout, title)); }

public final NativeWidget addSubRegion(NativeWidget on, Object shape, Object layout, String title)
	{ return(createTitledPanel(on, shape, layout, title)); }

public final NativeWidget createRow(NativeWidget on, Object shape, Object layout, String title)
	{ return(createTitledPanel(on, shape, layout, title)); }

/**
 * Uses the fixed key 36 from createDefaultFiller.
 */
public final NativeWidget addButtonPanel(NativeWidget on, Object shape)
	{ return(createDefaultFiller(on, shape)); }

public final NativeWidget createFlowPanel(NativeWidget on, Object shape)
	{ return(createDefaultFiller(on, shape)); }

public final NativeWidget placeRegion(NativeWidget on, Object shape)
	{ return(createDefaultFiller(on, shape)); }

/**
 * alignment passes through as imageKey.
 */
public final NativeWidget addButtonBar(NativeWidget on, Object shape, int alignment)
	{ return(createLayoutContainer(on, shape, alignment)); }

public final NativeWidget createRowPanel(NativeWidget on, Object shape, int alignment)
	{ return(createLayoutContainer(on, shape, alignment)); }

/**
 * flags passes through as curveKey.
 */
public final NativeHandleNode addAreaItem(NativeWidget on, Object shape, int flags)
	{ return(createTabbedPane(on, shape, flags)); }

public final NativeHandleNode createSubPanel(NativeWidget on, Object shape, int flags)
	{ return(createTabbedPane(on, shape, flags)); }

public final NativeHandleNode createTabs(NativeWidget on, Object shape)
	{ return(createNativeHandle(on, shape)); }

/**
 * title becomes cmdText and layout becomes shape.
 */
public final NativeWidget addTab(NativeHandleNode tabs, String title, Object layout, Insets margins)
	{ return(createTabPanel(tabs, title, layout, margins)); }

public final NativeWidget addSection(NativeHandleNode tabs, String title, Object layout, Insets margins)
	{ return(createTabPanel(tabs, title, layout, margins)); }

public final NativeWidget createGroup(NativeHandleNode tabs, String title, Object layout, Insets margins)
	{ return(createTabPanel(tabs, title, layout, margins)); }

/**
 * Always a single-line createLabel, even for text with line breaks; addNoteLabel is the alias that
 * chooses by content.
 */
public final LabeledComponent addLabel(NativeWidget on, Object shape, String text)
	{ return(createLabel(on, shape, text)); }

public final LabeledComponent addCaption(NativeWidget on, Object shape, String text)
	{ return(createLabel(on, shape, text)); }

public final LabeledComponent addChild(NativeWidget on, Object shape, String text)
	{ return(createLabel(on, shape, text)); }

/**
 * Chooses a plain or wrapped label by whether text contains a line break.
 */
public final LabeledComponent addNoteLabel(NativeWidget on, Object shape, String text)
	{ return(createLabelAuto(on, shape, text)); }

public final LabeledComponent addWrappedText(NativeWidget on, Object shape, String text)
	{ return(createWrappedLabel(on, shape, text)); }

/**
 * columns and rows pass by position as titleCase and labelID.
 */
public final LabeledComponent addText(NativeWidget on, Object shape, String text, int columns, int rows)
	{ return(createLabelPanel(on, shape, text, columns, rows)); }

public final LabeledComponent createLabeled(NativeWidget on, Object shape, String text, int columns, int rows)
	{ return(createLabelPanel(on, shape, text, columns, rows)); }

public final LabeledComponent addTextArea(NativeWidget on, Object shape, String text, int columns, int rows)
	{ return(createLabelPanel(on, shape, text, columns, rows)); }

public final ActionComponent addButton(NativeWidget on, Object shape, String text)
	{ return(createDefaultButton(on, shape, text)); }

public final ActionComponent addTextButton(NativeWidget on, Object shape, String text)
	{ return(createDefaultButton(on, shape, text)); }

public final ActionComponent createButton(NativeWidget on, Object shape, String text)
	{ return(createDefaultButton(on, shape, text)); }

/**
 * resName passes through as arg.
 */
public final ActionComponent addIconButton(NativeWidget on, Object shape, String resName)
	{ return(createImageButton(on, shape, resName)); }

public final TooltipComponent addImage(NativeWidget on, Object shape, String resName)
	{ return(createTooltipComponent(on, shape, resName)); }

public final TooltipComponent placeImage(NativeWidget on, Object shape, String resName)
	{ return(createTooltipComponent(on, shape, resName)); }

public final TooltipComponent createImage(NativeWidget on, Object shape, String resName)
	{ return(createTooltipComponent(on, shape, resName)); }

public final TooltipComponent createTooltip(NativeWidget on, Object shape, String resName)
	{ return(createTooltipComponent(on, shape, resName)); }

/**
 * alignment goes in as titleCase and minSize as size; the six-argument addNinePatch also passes
 * insets as margins.
 */
public final TooltipComponent addImage(NativeWidget on, Object shape, String resName, int alignment, Dimension minSize)
	{ return(createNinePatch(on, shape, resName, alignment, minSize)); }

public final TooltipComponent addNinePatch(NativeWidget on, Object shape, String resName, Insets insets, int alignment, Dimension minSize)
	{ return(createNinePatch(on, shape, resName, insets, alignment, minSize)); }

/**
 * These aliases start unchecked; createStateCheckbox lets the caller choose.
 */
public final SelectableComponent addCheckBox(NativeWidget on, Object shape, String text)
	{ return(createCheckBoxOff(on, shape, text)); }

public final SelectableComponent addCheckbox(NativeWidget on, Object shape, String text)
	{ return(createCheckBoxOff(on, shape, text)); }

public final SelectableComponent createCheckbox(NativeWidget on, Object shape, String text)
	{ return(createCheckBoxOff(on, shape, text)); }

public final SelectableComponent createStateCheckbox(NativeWidget on, Object shape, String text, boolean check)
	{ return(createCheckBox(on, shape, text, check)); }

public final SelectableComponent addRadioButton(NativeWidget on, Object shape, String text, Object optGroup, boolean check)
	{ return(createRadioButton(on, shape, text, optGroup, check)); }

public final SelectableComponent addRadioButton(NativeWidget on, Object shape, String text, Object optGroup)
	{ return(createRadioButton(on, shape, text, optGroup)); }

/**
 * No group is given, so the radio gets a null optGroup and starts unchecked.
 */
public final SelectableComponent addRadio(NativeWidget on, Object shape, String text)
	{ return(createRadioButton(on, shape, text, null)); }

public final ComboComponent addChoice(NativeWidget on, Object shape)
	{ return(createComboBox(on, shape)); }

public final ComboComponent addComboBox(NativeWidget on, Object shape)
	{ return(createComboBox(on, shape)); }

public final ComboComponent createChoice(NativeWidget on, Object shape)
	{ return(createComboBox(on, shape)); }

public final ComboComponent createCombo(NativeWidget on, Object shape)
	{ return(createComboBox(on, shape)); }

public final ListComponent addList(NativeWidget on, Object shape)
	{ return(createScrollPane(on, shape)); }

/**
 * Three-argument forms give the plain text input.
 */
public final ReadOnlyText addTextField(NativeWidget on, Object shape, int width)
	{ return(createPlainTextInput(on, shape, width)); }

public final ReadOnlyText addInputField(NativeWidget on, Object shape, int width)
	{ return(createPlainTextInput(on, shape, width)); }

public final ReadOnlyText createTextField(NativeWidget on, Object shape, int width)
	{ return(createPlainTextInput(on, shape, width)); }

/**
 * Routes to createTextInput, the form that passes '*'.
 */
public final ReadOnlyText addPasswordField(NativeWidget on, Object shape, int width)
	{ return(createTextInput(on, shape, width)); }

/**
 * The four-argument form with choices follows the rules of createInputField: a null, leading-null
 * or ordinary array picks a text input or one of two combo kinds.
 */
public final TextComponent addTextField(NativeWidget on, Object shape, int width, String[] choices)
	{ return(createInputField(on, shape, width, choices)); }

/**
 * The six-argument form reaches the full createTextArea.
 */
public final ReadOnlyText addTextField(NativeWidget on, Object shape, int rows, int cols, int flags, int scrollBars)
	{ return(createTextArea(on, shape, rows, cols, flags, scrollBars)); }

/**
 * Three-argument forms fix rows at 10, flags at 4 and scrollBars at 0.
 */
public final ReadOnlyText addReadOnlyText(NativeWidget on, Object shape, int cols)
	{ return(createMultilineText(on, shape, cols)); }

public final ReadOnlyText addTextArea(NativeWidget on, Object shape, int cols)
	{ return(createMultilineText(on, shape, cols)); }

/**
 * This three-argument createTextArea overloads the abstract six-argument one.
 */
public final ReadOnlyText createTextArea(NativeWidget on, Object shape, int cols)
	{ return(createMultilineText(on, shape, cols)); }

public final FilteredContainer createPanelHandle(NativeWidget on)
	{ return(createDesktop(on)); }

public final WindowNode createFrame(ContainerHandle owner, int rel, String title)
	{ return(createItem(owner, rel, title)); }

public final WindowNode createTitledNode(ContainerHandle owner, int rel, String title)
	{ return(createItem(owner, rel, title)); }

/**
 * By position, type becomes maxItems, title becomes givenType, buttons become menuTerms and
 * defaultButton becomes flags.
 */
public final TraversableNode createDialog(ContainerHandle given, int type, String title, String[] buttons, int defaultButton, NativeWidget[] dest)
	{ return(createNodeWithChildren(given, type, title, buttons, defaultButton, dest)); }

public final TraversableNode createAboutDialog(ContainerHandle given, int type, String title, String[] buttons, int defaultButton, NativeWidget[] dest)
	{ return(createNodeWithChildren(given, type, title, buttons, defaultButton, dest)); }

public final TraversableNode createDialogNode(ContainerHandle given, int type, String title, String[] buttons, int defaultButton, NativeWidget[] dest)
	{ return(createNodeWithChildren(given, type, title, buttons, defaultButton, dest)); }

/**
 * The five-argument form sends type as maxItems and title as givenType, with flags -1.
 */
public final TraversableNode createDialog(ContainerHandle given, int type, String title, String text, String[] buttons)
	{ return(createNodeFromText(given, type, title, text, buttons)); }

public final TraversableNode createMessageDialog(ContainerHandle given, int type, String title, String text, String[] buttons)
	{ return(createNodeFromText(given, type, title, text, buttons)); }

public final TraversableNode createMessageBox(ContainerHandle given, int type, String title, String text, String[] buttons)
	{ return(createNodeFromText(given, type, title, text, buttons)); }

/**
 * defaultButton is passed as flags, replacing the -1 default.
 */
public final TraversableNode createDialog(ContainerHandle given, int type, String title, String text, String[] buttons, int defaultButton)
	{ return(createNodeFromText(given, type, title, text, buttons, defaultButton)); }

public final TraversableNode createChoiceDialog(ContainerHandle given, int type, String title, String text, String[] buttons, int defaultButton)
	{ return(createNodeFromText(given, type, title, text, buttons, defaultButton)); }

public final TraversableNode messageBox(ContainerHandle given, int type, String title, String text, String[] buttons, int defaultButton)
	{ return(createNodeFromText(given, type, title, text, buttons, defaultButton)); }

/**
 * Takes no type argument, so maxItems is 0 and flags is -1.
 */
public final TraversableNode showDialog(ContainerHandle given, String title, String text, String[] buttons)
	{ return(createNodeFromText(given, title, text, buttons)); }

/**
 * image becomes relTitle, title becomes givenType and buttons become icons.
 */
public final TraversableNode createImageDialog(ContainerHandle given, String image, String title, String[] buttons, NativeWidget[] dest)
	{ return(createNodeWithTitle(given, image, title, buttons, dest)); }

public final TraversableNode createModalDialog(ContainerHandle given, String image, String title, String[] buttons, NativeWidget[] dest)
	{ return(createNodeWithTitle(given, image, title, buttons, dest)); }

/**
 * Forwards to createMenu; createCheckItem likewise reaches createCheckBoxMenuItem.
 */
public final SwingWrapper createSubMenu(SwingWrapper parent, String caption)
	{ return(createMenu(parent, caption)); }

public final ToggleItem createCheckItem(SwingWrapper parent, String caption)
	{ return(createCheckBoxMenuItem(parent, caption)); }

/**
 * selectPage and setStepLabel both select by name through showCard.
 */
public final void selectPage(NativeWidget on, String name)
	{ showCard(on, name); }

public final void setStepLabel(NativeWidget on, String name)
	{ showCard(on, name); }

/**
 * gap passes straight to setBorderGap.
 */
public final void attach(NativeWidget on, int gap)
	{ setBorderGap(on, gap); }

}
