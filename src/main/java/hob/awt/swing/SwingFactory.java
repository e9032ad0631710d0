/*
 * Swing implementation of the component factory: it applies a look and feel, then builds windows,
 * dialogs, panels, controls and menus as Swing components and returns each one inside a wrapper.
 * Window creation walks parent handles up to a ContainerNode, falling back to the owner frame
 * wrapper set in the constructor. Escape keys on windows are bound through the CursorToolkit from
 * DisplayHelper to each window's actionPerformed. Key event arguments built here carry a KeyStroke
 * that putInputBinding later reads back.
 */
package hob.awt.swing;

import app.awt.ActionComponent;
import app.awt.ActionItem;
import app.awt.AwtUtils;
import app.awt.BorderPainter;
import app.awt.ChildContainer;
import app.awt.ComboComponent;
import app.awt.ComponentBuilder;
import app.awt.ContainerHandle;
import app.awt.ContainerNode;
import app.awt.CursorToolkit;
import app.awt.DisplayHelper;
import app.awt.FilteredContainer;
import app.awt.ImageListComponent;
import app.awt.LabeledComponent;
import app.awt.ListComponent;
import app.awt.NativeHandleNode;
import app.awt.NativeWidget;
import app.awt.ReadOnlyText;
import app.awt.SelectableComponent;
import app.awt.SwingWrapper;
import app.awt.TitledNode;
import app.awt.ToggleItem;
import app.awt.TraversableNode;
import app.awt.Widget;
import app.awt.WindowNode;
import container.ButtonWrapper;
import container.ComponentFactory;
import container.ContainerWrapper;
import container.DialogWrapper;
import container.FrameWrapper;
import container.ModalDialogWrapper;
import container.PanelWrapper;
import container.RootContainer;
import container.WindowWrapper;
import container.WrapperPanel;
import hob.awt.panel.AnchoredPanel;
import hob.awt.panel.BasePanel;
import hob.awt.widget.BaseContainer;
import hob.awt.widget.LayoutPanel;
import hob.awt.widget.StyledLabel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.Image;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Panel;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JWindow;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.UIManager;
import javax.swing.border.AbstractBorder;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

public final class SwingFactory extends ComponentFactory {

    /**
     * This is Escape on key release; registerEscape binds it on every window built here.
     */
    private static final KeyStroke ESCAPE_KEY = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0, true);
    /**
     * One pixel above and below and five on the right, placed around labels.
     */
    private Border paddedBorder = BorderFactory.createEmptyBorder(1, 0, 1, 5);
    /**
     * The same vertical padding with no right gap, used around text fields.
     */
    private Border plainBorder = BorderFactory.createEmptyBorder(1, 0, 1, 0);
    /**
     * Spacing for styled labels, matching paddedBorder.
     */
    private Insets cellInsets = new Insets(1, 0, 1, 5);

    /**
     * Installs the named look and feel and returns its name; with null or a name that fails to
     * install, the current look and feel stays and its class name is returned.
     */
    private static String applyLookAndFeel(String look) {
        if (look != null) {
            try {
                UIManager.setLookAndFeel(look);
                return look;
            } catch (Exception _x) {
            }
        }
        return UIManager.getLookAndFeel().getClass().getName();
    }

    /**
     * Walks up the parents: reaching a Window first gives true, reaching an AWT Panel first gives
     * false, and running out of parents also gives false.
     */
    private static boolean isInWindow(Container cont) {
        Component comp = cont;
        while(comp != null) {
            if(comp instanceof Window)
                return true;
            else
            if(comp instanceof Panel)
                return false;
            comp = comp.getParent();
        }
        return false;
    }

    public SwingFactory(Frame frame, String look) {
        super();
        // The look and feel is applied before any component is built by this factory, so all of
        // them use it.
        applyLookAndFeel(look);
        // This wrapper is the fallback ancestor createItem reaches when a parent chain runs out of
        // handles.
        owner = new FrameWrapper(null, frame, this);
        // Makes inactive text fields use the normal text field background.
        UIManager.put("TextField.inactiveBackground", UIManager.get("TextField.background"));        
    }

    // maps the message dialog type to the option type passed to the button dialog
    private static int toOptionType(int mdtype) {
        // Types 1 and 2 pass through unchanged, 3 becomes 0, 4 becomes 3, and any other value
        // gives -1.
        switch(mdtype) {
        default:
            return -1;
        case 1:
            return 1;
        case 2:
            return 2;
        case 3:
            return 0;
        case 4:
            return 3;
        }
    }

    /**
     * Type 0 builds a dialog, 1 a frame and 2 an undecorated window; any other type throws. Under
     * a FilteredContainer, types 0 and 1 become internal frames instead.
     */
    public final WindowNode createItem(ContainerHandle parent, int type, String title) {
        // This local shadows the inherited owner field, which is reached below as this.owner.
        ContainerNode owner;
        ContainerHandle pwin;
        
        if(parent instanceof FilteredContainer&&
           (type == 0||type == 1)) {
            // Only the frame type gets maximize and iconify buttons.
            boolean resize = type == 1;
            InternalFrameWindow frame = new InternalFrameWindow(title, resize, resize, false);
            // Escape on a focused descendant reaches the frame's actionPerformed, which fires an
            // internal closing event.
            registerEscape(frame.getRootPane(), frame);
            return new InternalFrame(parent, frame, frame.getFrameIcon());
        }
        
        Widget pw = parent;
        // Climbs handles until it finds a ContainerNode; a null handle continues the climb from
        // the factory's owner frame wrapper.
        while (!(pw instanceof ContainerNode)) {
            pw = pw.getHandle();
            if(pw == null)
                pw = this.owner;
        }
        pwin = (ContainerHandle)pw;
        owner = (ContainerNode)pwin;
        
        Object cc = pwin.getNative();
        switch(type) {
        default:
            throw new IllegalArgumentException();
            
        case 2:
            // The window is owned by the window that AwtUtils finds from the parent's native
            // component.
            JWindow win = new SwingWindow(AwtUtils.findAncestorWindow((Component)cc));
            DisplayHelper.getInstance().setWindowData(win, false);
            win.setLayout(new BorderLayout());
            return new WindowWrapper(owner, win, this);
            
        case 0:
            Window dw = AwtUtils.findAncestorDialogOrFrame((Component)cc);
            ModalDialog dial;
            // The constructor must match the ancestor's kind, so a Dialog ancestor uses the Dialog
            // form and anything else is cast to Frame.
            if(dw instanceof Dialog)
                dial = new ModalDialog((Dialog)dw, title);
            else
                dial = new ModalDialog((Frame)dw, title);
            dial.setLayout(new BorderLayout());
            // Closing does nothing by itself; it is left to the window's listeners, which also
            // receive the closing event that Escape produces.
            dial.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
            registerEscape(dial.getRootPane(), dial);
            return new DialogWrapper(owner, dial, this);
            
        case 1:
            FrameWindow frame = new FrameWindow(title);
            frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
            frame.setLayout(new BorderLayout());
            registerEscape(frame.getRootPane(), frame);
            return new FrameWrapper(owner, frame, this);
        }
    }

    /**
     * A WindowNode parent gets a dialog over its ancestor dialog or frame. A FilteredContainer
     * parent gets a plain internal frame that hides and empties itself on dispose. Any other
     * parent throws IllegalStateException.
     */
    public final TraversableNode createNode(ContainerHandle parent, String title) {
        if(parent instanceof WindowNode) {
            Window w = AwtUtils.findAncestorDialogOrFrame((Component)parent.getNative());
            ModalDialog dial;
            if(w instanceof Dialog)
                dial = new ModalDialog((Dialog)w, title);
            else
                dial = new ModalDialog((Frame)w, title);
            dial.setLayout(new BorderLayout());
            registerEscape(dial.getRootPane(), dial);
            return new ModalDialogWrapper((ContainerNode)parent, dial, this);
        } else if(parent instanceof FilteredContainer) {
            InternalFrameWindow iw = new InternalFrameWindow(title, false, false, true);
            Icon icon = iw.getFrameIcon();
            // Unlike createItem, this puts the escape binding on the internal frame itself rather
            // than on its root pane.
            registerEscape(iw, iw);
            Frame f = AwtUtils.findAncestorFrame((Component)parent.getNative());
            InternalModalDialog mcb = new InternalModalDialog(parent, iw, icon);
            Image ico;
            // When there is an ancestor frame with an icon image, the image is copied to the
            // internal dialog.
            if(f != null&&
               (ico = f.getIconImage()) != null)
                mcb.setImage(ico);
            return mcb;
        }
        throw new IllegalStateException("Unsupported parent window");
    }

    private static JButton[] createButtons(String buttons[]) {
        // Null gives an empty array, so callers can bounds-check and index it safely.
        if(buttons == null)
            return new JButton[0];
        JButton[] res = new JButton[buttons.length];
        for(int i = 0; i < res.length; ++i)
            res[i] = new JButton(buttons[i]);
        return res;
    }

    private static boolean registerEscape(JComponent root, ActionListener listener) {
        CursorToolkit ct = (CursorToolkit)DisplayHelper.getInstance();
        // If the key binding cannot be installed, no action is registered and false is returned.
        if(!ct.handleKeyBinding(root, JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, ESCAPE_KEY, "window.escape"))
            return false;
        return ct.registerAction(root, "window.escape", listener, "window.escape");  //NOI18N
    }

    protected final ChildContainer attachChild(TraversableNode tn, int mdtype, String[] messages, String[] buttons, int defaultButton) {
        JButton[] buta = createButtons(buttons);
        // An index that is negative or past the end leaves no default button; for example, index 2
        // with two buttons gives null.
        JButton def = defaultButton >= 0&&defaultButton < buta.length?buta[defaultButton]:null;
        int type = toOptionType(mdtype);
        
        // Messages go into the dialog as given, with no icon.
        return new ButtonDialog((ContainerNode)tn, messages, type, null, buta, def);
    }

    protected final ChildContainer attachChildNamed(TraversableNode tn, String image, String[] buttons, NativeWidget[] handle) {
        JButton[] buta = createButtons(buttons);
        // The first button is the default, if there is one.
        JButton def = 0<buta.length?buta[0]:null;
        
        InsetPanel panel = new InsetPanel(new BorderLayout());
        URL loc;
        Image img;
        // The icon is null when no image name is given, the resource is not found or no image is
        // loaded; the message type here is -1.
        ButtonDialog dial = new ButtonDialog((ContainerNode)tn, new Object[] {panel}, -1, 
                                             image == null? null :
                                             ((loc = getClass().getResource(image)) == null ||
                                              (img =  Toolkit.getDefaultToolkit().getImage(loc)) == null)? null :
                                             new ImageIcon(img), buta, def);
        // handle is an out-parameter: its first slot receives the wrapper for the content panel
        // that the caller fills.
        handle[0] = new PanelWrapper(dial, panel, (byte) 0);
        return dial;
    }

    protected final ChildContainer attachChildWidgets(TraversableNode tn, int mdtype, String[] buttons, int defaultButton, NativeWidget[] handle) {
        JButton[] buta = createButtons(buttons);
        JButton def = defaultButton >= 0&&defaultButton < buta.length?buta[defaultButton]:null;
        int type = toOptionType(mdtype);
        
        InsetPanel panel = new InsetPanel(new BorderLayout());
        // Same as attachChildNamed, except that the option type comes from mdtype, the caller
        // chooses the default button and there is no icon.
        ButtonDialog dial = new ButtonDialog((ContainerNode)tn, new Object[] {panel}, type, null, buta, def);
        handle[0] = new PanelWrapper(dial, panel, (byte) 0);
        return dial;
    }
    
    private static Border combineBorders(Border aux, Border main) {
        // aux goes inside main in the compound border; with no aux, main is used alone.
        return aux == null? main :
            BorderFactory.createCompoundBorder(main, aux);
    }

    public final FilteredContainer createDesktop(NativeWidget n) {
        // The desktop pane starts transparent; see DesktopPane.
        WrapperPanel web = new WrapperPanel(new DesktopPane());
        return new RootContainer(n, web);
    }

    public final ActionComponent createDefaultButton(NativeWidget pn, Object key, String label) {
        JButton jbut = new JButton(label);
        ActionListener action;
        // Copies the space bar's press and release actions onto Enter, so a focused button also
        // fires on Enter.
        if((action = jbut.getActionForKeyStroke(KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, 0, false))) != null)
            jbut.registerKeyboardAction(action, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0, false), JComponent.WHEN_FOCUSED);
        if((action = jbut.getActionForKeyStroke(KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, 0, true))) != null)
            jbut.registerKeyboardAction(action, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0, true), JComponent.WHEN_FOCUSED);
        return new ButtonWrapper(pn, jbut, key);
    }

    public final ActionComponent createImageButton(NativeWidget pn, Object key, String resName) {
        Image image = null;
        if(resName != null)
            image = ComponentBuilder.loadImage(getClass(), resName);
        JButton jbut;
        // A null name or a failed load gives a button with no icon.
        if(image != null)
            jbut = new JButton(new ImageIcon(image));
        else
            jbut = new JButton();
        // A zero margin keeps the button tight around its image.
        jbut.setMargin(new Insets(0, 0, 0, 0));
        return new ButtonWrapper(pn, jbut, key);
    }

    public final LabeledComponent createLabel(NativeWidget pn, Object key, String text) {
        JLabel label = new JLabel(text);
        // The padding border sits outside the label's own border.
        label.setBorder(combineBorders(label.getBorder(), paddedBorder));
        return new ButtonWrapper(pn, label, key);
    }

    public final Object createBevelBorder() {
        // The adapter lets createPanel recognise this border and apply it to an InsetPanel.
        return new BorderAdapter(BorderFactory.createLoweredBevelBorder());
    }

    public final Object createKeyEventArgs(int keyCode, int modifiers) {
        // The superclass builds the array; slot 3 gets the KeyStroke that putInputBinding reads
        // back.
        Object keys[] = (Object[])super.createKeyEventArgs(keyCode, modifiers);
        keys[3] = KeyStroke.getKeyStroke(keyCode, modifiers);
        return keys;
    }
    
    public final NativeWidget createPanel(NativeWidget pn, Object key, Object layout, Insets padding, int flags, Object border) {
        // Bit 0 of flags selects an AnchoredPanel with a painted border; otherwise an InsetPanel
        // is used.
        if((flags&1) != 0) {
            BasePanel bpc = new AnchoredPanel((LayoutManager)layout);
            if(padding != null)
                bpc.setFixedInsets(padding);
            if(border != null)
                bpc.setBorder((BorderPainter)border);
            return new ContainerWrapper(pn, bpc, key, (byte) 0);
        }
        JComponent c = new InsetPanel((LayoutManager)layout, padding);
        // Only borders from createBevelBorder are applied to the InsetPanel; any other border
        // object is ignored.
        if(border != null)
            if(border instanceof BorderAdapter)
                c.setBorder(((BorderAdapter)border).border);
        // Transparent so the parent's background shows through.
        c.setOpaque(false);
        return new ContainerWrapper(pn, c, key, (byte) 0);
    }

    public final ReadOnlyText createTextField(NativeWidget pn, Object key, int maxlen, char passwChar, int flags) {
        JTextField jtf;
        // A zero passwChar means no masking; any other value becomes the echo character.
        if(passwChar == 0)
            jtf = new JTextField(maxlen);
        else {
            JPasswordField jpf = new JPasswordField(maxlen);
            jpf.setEchoChar(passwChar);
            jtf = jpf;
        }
        jtf.setBorder(combineBorders(jtf.getBorder(), plainBorder));
        return new TextFieldWrapper(pn, jtf, key, jtf, (flags&1) != 0);
    }
    
    public final ListComponent createScrollPane(NativeWidget pn, Object key) {
        RefreshingList jl = new RefreshingList();
        // The list's border is dropped and the scroll pane gets the lowered bevel instead.
        jl.setBorder(null);
        JScrollPane res = new JScrollPane(jl);
        res.setBorder(BorderFactory.createLoweredBevelBorder());
        return new ListBoxComponent(pn, res, key, jl);
    }
    
    public final ImageListComponent createImageList(NativeWidget pn, Object key, String[] columns) {
        NonEditableTableModel tm = new NonEditableTableModel(columns);
        JTable table = new JTable(tm, new VisibleColumnModel(columns.length));
        table.setAutoCreateColumnsFromModel(true);
        Border bord = table.getBorder();
        // The table's own border is kept and moved onto the scroll pane below.
        table.setBorder(null);
        table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.setColumnSelectionAllowed(false);
        table.setShowGrid(false);
        // Zero intercell spacing together with no grid draws rows with no gaps.
        table.setIntercellSpacing(new Dimension());
        
        JScrollPane res = new JScrollPane(table);
        res.setBorder(bord);
        int swidth;
        // A missing or non-positive scroll bar width from the look and feel falls back to 16.
        if((swidth = UIManager.getInt("ScrollBar.width")) <=0)
            swidth = 16;
        Dimension psize = new Dimension(175, 125);
        // The width leaves room for a vertical bar plus one pixel; with a bar width of 16 the
        // preferred size is 192 by 125.
        res.setPreferredSize(new Dimension(psize.width+swidth+1, psize.height));
        
        return new SortableTable(pn, res, key, table);
    }

    public final Object createConstraints(int col, int row, int cols, int rows, double hw, double vw, int anchor, int filler, Insets padding) {
        // Null padding is replaced by the shared empty insets; internal padding is always zero.
        return new GridBagConstraints(col, row, cols, rows, hw, vw, anchor, filler,
                                      padding == null? ComponentBuilder.EMPTY_INSETS : padding, 0, 0);
    }

    public final NativeWidget createGroupBox(NativeWidget handle, Object key, Object layout, String caption) {
        return createTitledPanel(handle, key, layout, caption);
    }
    
    public final NativeWidget createTitledPanel(NativeWidget handle, Object key, Object layout, String caption) {
        JComponent panel = new JLayeredPane();
        panel.setLayout((LayoutManager)layout);
        TitledBorder tb = BorderFactory.createTitledBorder(caption);
        AbstractBorder bord = tb;
        Insets oragin = tb.getBorderInsets(panel);
        
        // Each side should get at least 15 pixels, and the smaller inset of each pair decides the
        // extra space. For example, title insets of top 20, bottom 5 and left and right 5 give an
        // extra 10 on every side.
        final int ipBase = 15;
        int addLeft = ipBase - Math.min(oragin.left, oragin.right);
        if(addLeft < 0)
            addLeft = 0;
        int addVert = ipBase - Math.min(oragin.top, oragin.bottom);
        if(addVert < 0)
            addVert = 0;
    
        // The empty border sits inside the titled one and is added only when some extra space is
        // needed.
        if(addLeft > 0||addVert > 0)//panel insets is different from titles one
            bord = new CompoundBorder(bord, new EmptyBorder(addVert, addLeft, addVert, addLeft));
        panel.setBorder(bord);
        
        return new ContainerWrapper(handle, panel, key, (byte) 0);
    }

    public final NativeWidget createTabPage(NativeHandleNode handle, String id, Object layout, Insets padding) {
        return createTabPanel(handle, id, layout, padding);
    }

    public final NativeWidget createTabPanel(NativeHandleNode handle, String key, Object mgr, Insets padding) {
        // Padding, when given, fixes the panel's insets; otherwise the panel's own insets apply.
        BaseContainer clp = new LayoutPanel((LayoutManager)mgr);
        if(padding != null)
            clp.setFixedInsets(padding);
        return new ContainerWrapper(handle, clp, key, (byte) 0);
    }

    public final NativeHandleNode createTabbedPane(NativeWidget panel, Object key, int flags) {
        CursorToolkit ct = (CursorToolkit)DisplayHelper.getInstance();
        // Bit 1 of flags (value 2) passes 1 to the toolkit's tabbed pane factory; otherwise it
        // passes 0.
        int pl = (flags&2)!= 0? 1 : 0;
        JTabbedPane tabs = ct.createTabbedPane(pl);
        return new TabbedPaneWrapper(panel, tabs, key);
    }

    public final SelectableComponent createCheckBox(NativeWidget handle, Object key, String caption, boolean state) {
        JCheckBox box = new JCheckBox(caption, state);
        box.setOpaque(false);
        return new ButtonWrapper(handle, box, key);
    }

    public final ComboComponent createComboBox(NativeWidget handle, Object key, boolean editable) {
        JComboBox box = new JComboBox();
        // Outside a Window, or below an AWT Panel, the popup is made heavyweight so it can show
        // above heavyweight AWT components.
        if(!isInWindow((Container)handle.getNative()))
            box.setLightWeightPopupEnabled(false);
        box.setEditable(editable);
        return new ComboBoxComponent(handle, box, key);
    }

    public final SelectableComponent createRadioButton(NativeWidget handle, Object key, String caption, Object group, boolean state) {
        ButtonGroup bg = (ButtonGroup)group;
        JRadioButton rb = new JRadioButton(caption, state);
        rb.setOpaque(false);
        // A null group leaves the button ungrouped.
        if(bg != null)
            bg.add(rb);
        return new ButtonWrapper(handle, rb, key);
    }

    public final Object createButtonGroup() {
        return new ButtonGroup();
    }

    public final LabeledComponent createLabelPanel(NativeWidget handle, Object key, String caption, int position, int alignment) {
        StyledLabel lp = new StyledLabel(caption, position, alignment);
        // Styled labels get the same spacing as paddedBorder: one pixel above and below and five
        // on the right.
        lp.setFixedInsets(cellInsets);
        return new ButtonWrapper(handle, lp, key);
    }
    
    public final ReadOnlyText createTextArea(NativeWidget handle, Object key, int height, int width, int scrollMode, int flags) {
        TraversableTextArea taa = new TraversableTextArea(height, width, (flags&1) == 0);
        // Mode 3 uses no scroll pane and puts the bevel on the text area itself.
        if(scrollMode == 3) {
            taa.setBorder(BorderFactory.createLoweredBevelBorder());
            return new TextFieldWrapper(handle, taa, key, taa, false);
        }
        
        // Mode 0 always shows both scroll bars; any other mode shows them only as needed.
        int vSb = scrollMode == 0 ? ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS :
            ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED;
        int hSb = scrollMode == 0 ? ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS :
            ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED;

        taa.setBorder(null);
        // AutoScrollPane takes its scroll steps from the view whenever the view is Anchored.
        AutoScrollPane ascp = new AutoScrollPane(taa, vSb, hSb);
        ascp.setBorder(BorderFactory.createLoweredBevelBorder());
        return new TextFieldWrapper(handle, ascp, key, taa, false);
    }
    
    public final SwingWrapper createMenuBar(TitledNode handle) {
        // The handle's native component must be a JFrame, or the cast fails.
        JFrame frame = (JFrame)handle.getNative();
        JMenuBar bar = new JMenuBar();
        // The bar is installed on the frame at once; the returned wrapper is for adding menus.
        frame.setJMenuBar(bar);
        return new SwingWrapper(bar);
    }
    
    public final SwingWrapper createMenu(SwingWrapper parent, String caption) {
        JComponent parMenu = (JComponent)parent.getHandle();
        JMenu menu = new JMenu(caption);
        // parent may wrap either a menu bar or a menu, since both are JComponents.
        parMenu.add(menu);
        return new SwingWrapper(menu);
    }
    
    public final ActionItem createMenuItem(SwingWrapper parent, String caption) {
        JComponent parMenu = (JComponent)parent.getHandle();
        JMenuItem mitem = new JMenuItem(caption);
        parMenu.add(mitem);
        return new MenuItemWrapper(mitem);
    }
    
    public final ToggleItem createCheckBoxMenuItem(SwingWrapper parent, String caption) {
        JComponent parMenu = (JComponent)parent.getHandle();
        // New check box menu items start selected.
        JCheckBoxMenuItem mitem = new JCheckBoxMenuItem(caption, true);
        parMenu.add(mitem);
        return new CheckBoxMenuItemComponent(mitem);
    }
    
    public final void putInputBinding(Component c, int condition, Object queryObject, Object key) {
        // Swing components bind through the CursorToolkit; any other component falls back to the
        // superclass binding.
        if(c instanceof JComponent) {
            JComponent jc = (JComponent)c;
            CursorToolkit ct = (CursorToolkit)DisplayHelper.getInstance();
            // queryObject must be an array from createKeyEventArgs, whose slot 3 holds the
            // KeyStroke.
            ct.handleKeyBinding(jc, condition, (KeyStroke)((Object[])queryObject)[3], key);
        } else
            super.putInputBinding(c, condition, queryObject, key);
    }
    
    public final void putActionBinding(Component c, Object key, ActionListener action, String actionCommand) {
        // As with input bindings, only JComponents register through the toolkit; others go to the
        // superclass.
        if(c instanceof JComponent) {
            JComponent jc = (JComponent)c;
            CursorToolkit ct = (CursorToolkit)DisplayHelper.getInstance();
            ct.registerAction(jc, key, action, actionCommand);
        } else
            super.putActionBinding(c, key, action, actionCommand);
    }
}
