/*
 * Wraps a Swing text component for text access, editability, focus and background control, and
 * optional validation through a TextFormatter. Setting a validator registers this object as its
 * own TextListener, so each document insert, remove or change runs revalidate2 and updates the
 * `invalid` flag. The `updating` flag suppresses revalidation while several state changes are
 * applied, and setEditable then revalidates once at the end. Document listening is
 * attached only while at least one text listener exists.
 */
package hob.awt.swing;

import app.awt.NativeWidget;
import app.awt.ReadOnlyText;
import app.awt.TextFormatter;
import container.WrappedComponent;

import java.awt.AWTEventMulticaster;
import java.awt.Color;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.TextEvent;
import java.awt.event.TextListener;

import javax.swing.JComponent;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.plaf.ColorUIResource;
import javax.swing.text.JTextComponent;

/// A class that provides an implementation of an event handler for Swing text widgets.
public final class TextFieldWrapper extends WrappedComponent implements ReadOnlyText, FocusListener, TextListener, DocumentListener {
    //----------------------------------------------------------------------------
    // Constructor
    //----------------------------------------------------------------------------

    /**
     * Creates a new component wrapper for the specified component.
     *
     * @param nwh the NativeWidget this Swing component is part of
     * @param jc the Swing component to wrap
     * @param lsn the listener to user events on the Swing component
     * @param jtc the text component associated to the wrapper
     * @param enableFeedback select the whole text when the focus is gained if true
     **/
    public TextFieldWrapper(NativeWidget nwh, JComponent jc, Object lsn, JTextComponent jtc, boolean enableFeedback) {
        // The default background is read from the text component jtc,
        // wrapped as a ColorUIResource, and used later by setForeground for null colors.
        super(nwh, jc, lsn);

        // Store the text component
        textComponent = jtc;

        // Get the background color
        defaultBackground = new ColorUIResource(jtc.getBackground());

        // Register to select the text on focus gain
        if (enableFeedback) {
            // Select-all on focus is wired only when enableFeedback is true; without it
            // focusGained is never called.
            jtc.addFocusListener(this);
        }
    }

    //----------------------------------------------------------------------------
    // ReadOnlyText interface
    //----------------------------------------------------------------------------

    /**
     * Return this text widget's text.
     *
     * @return this widget text
     */
    public final String getText() {
        // Get the textArea text (can be null) 
        String txt = textComponent.getText();

        // Return the textArea text if not null, an empty string otherwise
        return (txt != null) ? txt : emptyText;
    }

    /**
     * Set this text widget's text.
     *
     * @param txt updated textArea text
     */
    public final void setText(String txt) {
        // With a validator set, the resulting document events reach textValueChanged, so replacing
        // the text also revalidates it.
        textComponent.setText(txt);
    }

    /**
     * Set this text widget's editable state.
     *
     * @param ro set to true to make this widget editable
     */
    public final void setReadOnly(boolean ro) {
        // Bit 3 of the inherited flags mirrors the ro argument, and the same value is passed to
        // setEditable, so true makes the component editable.
        flags = ro ? flags | (1 << 3) : flags & ~(1 << 3);
        textComponent.setEditable(ro);
    }

    /**
     * Return whether the text can be edited.
     *
     * @return true if the text component is editable
     */
    public final boolean isEditable() {
        return textComponent.isEditable();
    }

    /**
     * Return whether the text must be filled in: the component is shown and enabled.
     *
     * @return true if the wrapped component is visible and enabled
     */
    public final boolean isMandatory() {
        return component.isVisible() && component.isEnabled();
    }

    /**
     * Return the text component that takes the typed text.
     *
     * @return the text component
     */
    public final Object getComponent() {
        return textComponent;
    }

    /**
     * Set the focusable flag to this control
     *
     * @param focusable flag denoting if control accept focus
     */
    public final void setFocusable(boolean focusable) {
        // The validation state is recomputed after the focusable change, unless
        // setEditable has set `updating`.
        super.setFocusable(focusable);

        // Re-evaluate the validation state
        revalidate2();
    }

    /**
     * Set the visibility of this item and re-evaluate its validation state.
     *
     * @param visible be visible
     */
    public final void setVisible(boolean visible) {
        // As with setFocusable, revalidation runs after the superclass change so the validator
        // sees the new visibility.
        super.setVisible(visible);

        // Re-evaluate the validation state
        revalidate2();
    }

    /**
     * Listen for text changes.
     *
     * @param tl text listener interested into text changes
     */
    public final synchronized void addTextListener(TextListener tl) {
        // A null listener is ignored.
        if (tl == null) {
            return;
        }

        // Add the document listener
        if (textListener == null) {
            // This object joins the document only on the first text listener, so one document
            // registration serves all listeners.
            textComponent.getDocument().addDocumentListener(this);
        }

        // Add the listener to the listener list
        textListener = AWTEventMulticaster.add(textListener, tl);
    }

    /**
     * Stop listening for text changes.
     *
     * @param tl text listener no longer interested into text changes
     */
    private synchronized void removeTextListener(TextListener tl) {
        // A null listener is ignored. Document listening is removed when the chain becomes empty.
        if (tl == null) {
            return;
        }

        // Remove the listener from the listener list
        textListener = AWTEventMulticaster.remove(textListener, tl);

        // Remove the document listener
        if (textListener == null) {
            textComponent.getDocument().removeDocumentListener(this);
        }
    }

//----------------------------------------------------------------------------
// Elemental DocumentListener interfaces
//----------------------------------------------------------------------------

    /**
     * Distribute the text change to the listeners
     *
     * @param e element triggering the document event
     */
    public final synchronized void changedUpdate(DocumentEvent e) {
        // Distribute the value change only if someone is listening to it 
        if (textListener != null) {
            // Create the TextEvent corresponding to the target elements and send to distribute to listeners
            TextEvent te = new TextEvent(component, TextEvent.TEXT_VALUE_CHANGED);
            // The event's source is the wrapped component rather than this wrapper, and only one
            // kind of TextEvent is sent for every document change.
            textListener.textValueChanged(te);
        }
    }

    /**
     * Forward the event to changeUpdate
     *
     * @param e element triggering the document event
     */
    public final void insertUpdate(DocumentEvent e) {
        // Insertions and removals are reported through the same TextEvent as attribute changes.
        changedUpdate(e);
    }

    /**
     * Forward the event to changeUpdate
     *
     * @param e element triggering the document event
     */
    public final void removeUpdate(DocumentEvent e) {
        // Removals also go through changedUpdate, so deleting text revalidates like typing it.
        changedUpdate(e);
    }

    //----------------------------------------------------------------------------
    // ReadOnlyText interface
    //----------------------------------------------------------------------------

    /**
     * Set the enabled and editable flag at once
     *
     * @param available enable and set editable text component
     */
    public final void setEditable(boolean available) {
        // Avoid triggering the validation
        boolean prevState = updating;
        // The previous value is saved rather than reset to false, so a call made while an outer
        // update holds the guard leaves that guard in place.
        updating = true;

        // Activate/deactivate the widget
        setFocusable(available);
        // With `updating` set, the revalidate2 call inside setFocusable returns at once, so only
        // the final revalidate2 below evaluates the validator.
        setReadOnly(available);

        // Avoid triggering the validation
        updating = prevState;

        // Re-evaluate the validation state
        revalidate2();
    }
    //----------------------------------------------------------------------------
    // Validation
    //----------------------------------------------------------------------------

    /**
     * Return the component validation status.
     *
     * @return true if component contents are valid, false otherwise
     */
    public final boolean isValid() {
        // Reflects the last computed validation result; with no validator it is always true.
        return !invalid;
    }

    /**
     * Return the component validation status, the same as isValid.
     *
     * @return true if component contents are valid, false otherwise
     */
    public final boolean hasValidValue() {
        return !invalid;
    }

    /**
     * Return the value for the component.
     *
     * @return the text if no validator is set, the formatted value otherwise
     */
    public final String getSelection() {
        // The validator formats the text using the same argument it validates with.
        return (validator == null) ? getText() : validator.format(this, validatedValue);
    }

    /**
     * Set validator to be used as text validator. A null value will disable validation and unmodified text will be obtained.
     *
     * @param validatorInstance validator used to evaluate the wrapped component representation
     * @param argument argument provided to the validator
     */
    public final void setFormatter(TextFormatter validatorInstance, Object argument) {
        // Save previous validator data
        TextFormatter old = validator;
        // The old pair is kept so the branches below can tell whether text listening must be added
        // or removed.
        Object oldArg = validatedValue;

        // Avoid updating repeatedly the validator values
        if ((old == validatorInstance) && (oldArg == argument)) {
            // Both comparisons are by identity, so passing the same instances again skips
            // revalidation entirely.
            return;
        }

        // Update validation parameters
        validator = validatorInstance;
        // The new pair is stored before validation runs, so the validator sees the current
        // settings through this wrapper.
        validatedValue = argument;

        // If previous and current validator are null, avoid altering the text 
        if (validatorInstance == null) {
            // Going from a validator to none removes this object as text listener and marks the
            // content valid. From none to none nothing changes.
            if (old == null) {
                return;
            }

            // Remove the text listener
            removeTextListener(this);

            // Reset the status as validation is no longer used
            invalid = false;
        } else {
            // If previous validator is null register the text listener
            if (old == null) {
                // Self-registration happens only when moving from no validator to one, so
                // switching between two validators keeps the single registration. The new content
                // is validated immediately below.
                addTextListener(this);
            }

            // Validate the content for this textArea component
            invalid = !validatorInstance.validate(this, argument);
        }
    }

    /**
     * Set validator to be used as text validator, the same as setFormatter.
     *
     * @param validatorInstance validator used to evaluate the wrapped component representation
     * @param argument argument provided to the validator
     */
    public final void setProperty(TextFormatter validatorInstance, Object argument) {
        setFormatter(validatorInstance, argument);
    }

    /**
     * Return the validator component.
     *
     * @return validator attached to the text component
     */
    public final TextFormatter getFormatter() {
        return validator;
    }

    /**
     * Return the validator parameter. 
     *
     * @return argument to be used for widget validation
     */
    public final Object getValue() {
        // Return validatedValue if present
        return validatedValue;
    }

    /**
     * Evaluate the current validation state for the hosting widget.
     */
    public final void revalidate2() {
        // avoid running if this wrapper is not linked to any validator
        if ((validator == null) || updating) {

            // Avoid repeated update of widget status during evaluations
        } else {
            // Avoid triggering the listener from this inner algorithm
            updating = true;

            // Save the new validation state for this component, but do not notify to the parent
            invalid = !validator.validate(this, validatedValue);

            // Avoid triggering the listener from this inner algorithm
            updating = false;
        }
    }

    /**
     * Evaluate the current validation state, the same as revalidate2.
     */
    public final void selectAll() {
        revalidate2();
    }

//----------------------------------------------------------------------------
// TextListener implementation 
//----------------------------------------------------------------------------

    /**
     * Evaluate the widget validation state
     *
     * @param e event originated by the wrapped text component
     */
    public final void textValueChanged(TextEvent e) {
        // When a textArea value change revalidate the component
        revalidate2();
    }

//----------------------------------------------------------------------------
// Wrapping interface
//----------------------------------------------------------------------------

    /**
     * Set the background color, or the default one if null
     *
     * @param bgColor updated textArea text background color
     */
    public final void setForeground(Color bgColor) {
        // Use the default color in case the required color is null
        if (bgColor == null) {
            // Null selects the captured default. Because it is a ColorUIResource, the look and
            // feel treats it as its own default value.
            bgColor = defaultBackground;
        }

        // Leave textArea component unchanged in case the color is already set
        if (textComponent.getBackground() == bgColor) {
            // The check compares references, so an equal color held in another Color instance is
            // still applied.
            return;
        }

        // Set the new color
        textComponent.setBackground(bgColor);

        // Force textArea default system color
        if (bgColor == defaultBackground) {
            // Get the textArea component state
            boolean enabled = textComponent.isEnabled();

            // Refresh the look by sending an enabled property change
            textComponent.firePropertyChange("enabled", !enabled, enabled);
        }
    }

    /**
     * Select the whole text when an editable component gains the focus
     *
     * @param evt get the associated focus change event
     */
    public final void focusGained(FocusEvent evt) {
        // Read-only components keep their selection on focus gain.
        if (textComponent.isEditable()) {
            // Select the whole text
            textComponent.selectAll();
        }
    }

    /**
     * Ignored focus lost event
     *
     * @param evt get the associated focus change event
     */
    public final void focusLost(FocusEvent evt) {
    }
//----------------------------------------------------------------------------
// Data 
//----------------------------------------------------------------------------
    /// An empty string used while replacing a null value
    static final String emptyText = "";

    /// The text component associated to this wrapper
    private final JTextComponent textComponent;

    /// The textArea component default background color.
    private final Color defaultBackground;

    /// The text listeners of this wrapper
    private TextListener textListener;

    /// Formatter used for validating the text widget
    private TextFormatter validator;

    /// Argument for validating the text widget
    private Object validatedValue;

    /// Flag denoting the validation status of this gui component
    private boolean invalid;

    /// Flag preventing nested validation updates
    private boolean updating;
};
