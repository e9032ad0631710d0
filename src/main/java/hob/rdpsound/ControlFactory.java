package hob.rdpsound;

import app.awt.NativeWidget;
import app.awt.WindowNode;
import java.awt.Insets;

/**
 * {@link DialogActions} that supplies padded panels and the concrete page
 * implementations.
 */
final class ControlFactory extends DialogActions {

	public ControlFactory() {
		super(null);
	}
	
	private ControlFactory(WindowNode xwc) {
		super(xwc);
	}
	
	public ControlFactory(WindowNode xwc, byte dummy) {
		this(xwc);
		xwc.getBuilder();
	}

	public final NativeWidget createPanel(NativeWidget owner, Object constraints) {
		return owner.getBuilder().createPanelWith(owner, null, constraints, new Insets(5, 5, 5, 5), 0);
	}
	
	public final ConnectionModule getStart() {
		return new CredentialsPage();
	}

	public final ConnectionModule getEnd() {
		return new LoadBalanceSelectPage();
	}

	public final ConnectionModule getCenter() {
		return new LoadBalanceWaitPage();
	}

	public final ConnectionModule getDefault() {
		return new ProxyPage(false);
	}

	public final ConnectionModule getFill() {
		return new ProxyPage(true);
	}

	public final ConnectionModule getGrow() {
		return new WspSocksPage();
	}

	public final ConnectionModule getStretch() {
		return new WspConnectPage();
	}

	public final ConnectionModule getTop() {
		return new AddressPage();
	}

	public final ConnectionModule getBottom() {
		return new StartOptionsPage();
	}

	public final ConnectionModule getLeft() {
		return new RdpConnector();
	}

	public final ConnectionModule getRight() {
		return new TryoutPrompt();
	}
}
