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
public TitledNode owner;

private int version = 1;

public static final Insets EMPTY_INSETS = new Insets(0, 0, 0, 0);

public static Rectangle boundsOf(WindowNode frame)
	{
	Rectangle result;
	Point pos = frame.getLocation();
	Dimension obj = frame.getSize();
	result = new Rectangle(pos, obj);
	return(result);
	}

public static Rectangle boundsOf(Widget on)
	{
	Rectangle result;
	Point pos = on.getPosition();
	Dimension obj = on.getSize();
	result = new Rectangle(pos, obj);
	return(result);
	}

public static ContainerHandle findRootAncestor(Widget on)
	{
	Widget item = on;
	while (item != null)
		{
		if (item instanceof ContainerHandle) return((ContainerHandle)item); item = item.getHandle();
		}
	return(on.getContainer().root);
	}

private static void addItems(ComboComponent combo, String[] data, int jj, int lim)
	{
	for (; lim > 0; --lim, ++jj)
		combo.addItem((data[jj]));
	}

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

public abstract WindowNode createItem(ContainerHandle owner, int rel, String itemName);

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
		if ((strm = refInstance.getResourceAsStream(resName)) == null)
			return(null);
		}
	try {
	byte[] xxBuf = FileIoPlatform.readAndClose(strm);
    result = Toolkit.getDefaultToolkit().createImage(xxBuf);
	MediaTracker mediaTracker;
	mediaTracker = new MediaTracker(new java.awt.Panel());
	mediaTracker.addImage(result, 0);
	try { mediaTracker.waitForAll(); } catch (InterruptedException ex) {}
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
	return(loadImage(getClass(), resName));
	}

public static Image loadRequiredImage(Class<?> refInstance, String resName) throws IOException
	{
    Image result;
	if ((result = loadImage(refInstance, resName)) == null)
	    throw(new FileNotFoundException(("Unable to get resource " + resName)));
    return(result);
    }

public final Image createFilteredImage(InputStream src1, InputStream mask) throws IOException
	{
	Component comp;
	comp = (Component)owner.getPeer();
	boolean supportAlpha[];
	supportAlpha = new boolean[1];
	Image originalImg = comp.createImage(AudioBuffer.decode(src1, supportAlpha));
	if (supportAlpha[0] == true)
		return(originalImg);
	Image maskImg = comp.createImage(AudioBuffer.decode(mask, null));
	ImageTintFilter tintFilter = new ImageTintFilter(maskImg, Color.white);
    Image result = comp.createImage(new FilteredImageSource(originalImg.getSource(), tintFilter));
	MediaTracker mediaTracker;
	mediaTracker = new MediaTracker(comp);
	mediaTracker.addImage(result, 0);
	try { mediaTracker.waitForAll(); } catch (InterruptedException ex) {}
	mediaTracker.removeImage(result);
	originalImg.flush(); maskImg.flush();
    return(result);
    }

public abstract Object getOption(int relOption);

public abstract WidgetAdapter createAdapter(NativeWidget on);

public abstract Object lookupOption(int optionKey);

public final Object getDefaultValue()
	{ return(lookupOption(36)); }

public abstract Object getPrimary();

public abstract Object getOption(int relOption, int arg);

public abstract Object getSecondary();

public abstract Object createConstraints(int jj, int wdth, int hgt,
											int minWdth, double prefWdth, double padTop, int relKey, int relObj,
											Insets margin);

public final Object buildConstraints(int jj, int wdth, int hgt,
											int minWdth, double prefWdth, double padTop, int relKey, int relObj,
											Insets margin)
	{ return(createConstraints(jj, wdth, hgt, minWdth, prefWdth, padTop, relKey, relObj, margin)); }

public final Object createConstraints(int jj, int alignX, int relY, int wdth, double weightY, int relX, int fill)
	{ return(createConstraints(jj, alignX, relY, wdth, 1.0, weightY, relX, fill, null)); }

public final Object createConstraints(int jj, int alignY, int wdth)
	{ return(createConstraints(jj, alignY, wdth, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, null)); }

public final Object createConstraints(int jj, int alignY, int wdth, int relX, int relY)
	{ return(createConstraints(jj, alignY, wdth, relX, 0.0, 0.0, relY, GridBagConstraints.NONE, null)); }

public final Object createConstraints(int jj, int alignY, Insets margin)
	{ return(createConstraints(0, jj, alignY, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, margin)); }

public abstract Object getTertiary();

public abstract Object createGrid(LayoutSpec[] metReference, LayoutSpec[] sizePref);

public final Object getPrimaryValue()
	{ return(getPrimary()); }

public final Object getBaseOption()
	{ return(getOption(0, 0)); }

public final Object getTertiaryValue()
	{ return(getTertiary()); }

public abstract void setText(NativeWidget on, String text);

public abstract void setGap(NativeWidget on, int gap);

public abstract NativeWidget addWidget(NativeWidget on, Object shape, Object userObj, Insets margins, int flags, Object relObj);

public abstract TooltipComponent createTooltipComponent(NativeWidget on, Object shape, String text, int titleCase, Dimension size);

public abstract TooltipComponent createTooltipComponent(NativeWidget on, Object shape, String text, Insets margins, int titleCase, Dimension size);

public final TooltipComponent createTooltipComponent(NativeWidget on, Object shape, String text)
	{ TooltipComponent result; result = createTooltipComponent(on, shape, text, 9, null); return(result); }

public abstract LabeledComponent createLabel(NativeWidget on, Object shape, String text);

public abstract LabeledComponent createLabelWithOptions(NativeWidget on, Object shape, String text, int titleCase, int labelID);

public final LabeledComponent createWrappedLabel(NativeWidget on, Object shape, String text)
	{ LabeledComponent result; result = createLabelWithOptions(on, shape, text, 0, 0); return(result); }

public final LabeledComponent createLabelAuto(NativeWidget on, Object shape, String text)
	{
	if (text.indexOf('\r') < 0 && text.indexOf('\n') < 0)
		return(createLabel(on, shape, text));
	return(createWrappedLabel(on, shape, text));
	}

public final InputComponent createInputField(NativeWidget on, Object shape, int width, String[] choices)
	{
	if (choices != null)
		{
		// a leading null entry asks for an editable combo box
		if (choices.length > 0 && choices[0] == null)
			{
			ComboComponent combo;
			addItems(combo = createComboBox(on, shape, true), choices, 1, choices.length - 1);
			return(combo);
			}
		ComboComponent combo;
		addAll(combo = createComboBox(on, shape, false), choices);
		return(combo);
		}
	return(createPlainTextInput(on, shape, width));
	}

public abstract ActionComponent createAction(NativeWidget on, Object shape, String name);

public abstract ActionComponent createActionItem(NativeWidget on, Object shape, String arg);

protected abstract ReadOnlyText createTextInput(NativeWidget on, Object shape, int width, char itemKey, int wdthKey);

public final ReadOnlyText createTextInput(NativeWidget on, Object shape, int width)
	{ ReadOnlyText result; result = createTextInput(on, shape, width, '*', 0); return(result); }

public final ReadOnlyText createPlainTextInput(NativeWidget on, Object shape, int width)
	{ ReadOnlyText result; result = createTextInput(on, shape, width, (char)0, 1); return(result); }

public abstract ReadOnlyText createTextArea(NativeWidget on, Object shape, int rows, int cols, int flags, int scrollBars);

public final ReadOnlyText createMultilineText(NativeWidget on, Object shape, int cols)
	{ ReadOnlyText result; result = createTextArea(on, shape, 10, cols, 4, 0); return(result); }

public abstract SelectableComponent createCheckBox(NativeWidget on, Object shape, String text, boolean check);

public final SelectableComponent createCheckBoxOff(NativeWidget on, Object shape, String text)
	{ SelectableComponent result; result = createCheckBox(on, shape, text, false); return(result); }

public abstract SelectableComponent createRadioButton(NativeWidget on, Object shape, String text, Object optGroup, boolean check);

public final SelectableComponent createRadioButton(NativeWidget on, Object shape, String text, Object optGroup)
	{ SelectableComponent result; result = createRadioButton(on, shape, text, optGroup, false); return(result); }

public abstract ComboComponent createComboBox(NativeWidget on, Object shape, boolean editable);

public final ComboComponent createComboBox(NativeWidget on, Object shape)
	{ ComboComponent result; result = createComboBox(on, shape, false); return(result); }

public abstract ListComponent createList(NativeWidget on, Object shape);

public final ListComponent createListView(NativeWidget on, Object shape)
	{ ListComponent result; result = createList(on, shape); return(result); }

public abstract Object getLayoutData();

public abstract ImageListComponent createImageList(NativeWidget on, Object shape, String[] labels);

public final ImageListComponent createImageListFromLabels(NativeWidget on, Object shape, String[] labels)
	{ ImageListComponent result; result = createImageList(on, shape, labels); return(result); }

public abstract NativeHandleNode createNativeHandle(NativeWidget on, Object shape, int curveKey);

public final NativeHandleNode createNativeHandle(NativeWidget on, Object shape)
	{ NativeHandleNode result; result = createNativeHandle(on, shape, 0); return(result); }

public abstract NativeWidget addNativeWidget(NativeHandleNode container, String cmdText, Object shape, Insets margins);

public NativeWidget addNativeHandleWidget(NativeHandleNode container, String cmdText, Object shape, Insets margins)
	{ NativeWidget result; result = addNativeWidget(container, cmdText, shape, margins); return(result); }

public abstract NativeWidget createSpacer(NativeWidget on, Object shape, int imageKey);

public final NativeWidget createFiller(NativeWidget on, Object shape, int imageKey)
	{ NativeWidget result; result = createSpacer(on, shape, imageKey); return(result); }

public final NativeWidget createDefaultFiller(NativeWidget on, Object shape)
	{ NativeWidget result; result = createSpacer(on, shape, 36); return(result); }

public abstract NativeWidget addWidgetWithText(NativeWidget on, Object shape, Object userObj, String text);

public NativeWidget addTextWidget(NativeWidget on, Object shape, Object userObj, String text)
	{ NativeWidget result; result = addWidgetWithText(on, shape, userObj, text); return(result); }

public final NativeWidget addWidget(NativeWidget on, Object shape, Object userObj, Insets margins, int flags)
	{ NativeWidget result; result = addWidget(on, shape, userObj, margins, flags, null); return(result); }

public final NativeWidget addWidget(NativeWidget on, Object shape, Object userObj)
	{ NativeWidget result; result = addWidget(on, shape, userObj, null, 0); return(result); }

public final NativeWidget addWidget(NativeWidget on, Object shape, Object userObj, Object relObj)
	{ NativeWidget result; result = addWidget(on, shape, userObj, null, 0, relObj); return(result); }

public abstract Object getDefaults();

public abstract Object lookupOption(int optionKey, int arg);

public abstract TraversableNode createNode(ContainerHandle given, String givenType);

protected abstract ChildContainer attachChild(TraversableNode on, int maxItems, String[] menuTerms, String[] initValues, int flags);

protected abstract ChildContainer attachChildWidgets(TraversableNode on, int maxItems, String[] initValues, int flags, NativeWidget[] dest);

protected abstract ChildContainer attachChildNamed(TraversableNode on, String relTitle, String[] icons, NativeWidget[] dest);

public final TraversableNode createNodeWithChildren(ContainerHandle given, int maxItems, String givenType, String[] menuTerms, int flags, NativeWidget[] dest)
	{
	TraversableNode root = createNode(given, givenType);
	attachChildWidgets(root, maxItems, menuTerms, flags, dest);
	return(root);
	}

public final TraversableNode createNodeWithTitle(ContainerHandle given, String relTitle, String givenType, String[] icons, NativeWidget[] dest)
	{
	TraversableNode root = createNode(given, givenType);
	attachChildNamed(root, relTitle, icons, dest);
	return(root);
	}

public final TraversableNode createNodeFromText(ContainerHandle given, int maxItems, String givenType, String text, String[] initValues, int flags)
	{
    java.util.Vector<String> vec;
	vec = new java.util.Vector<String>();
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

public abstract ActionComponent createActionItem2Placeholder();

}
