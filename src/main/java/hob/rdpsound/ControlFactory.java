package hob.rdpsound;

import app.awt.NativeWidget;
import app.awt.WindowNode;
import java.awt.Insets;

/**
 * {@link SessionState} that supplies padded panels and the concrete page
 * implementations.
 */
final class ControlFactory extends SessionState {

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
	
	public final ProtocolCallbacks getStart() {
		return new CredentialsPage();
	}

	public final ProtocolCallbacks getEnd() {
		return new LoadBalanceSelectPage();
	}

	public final ProtocolCallbacks getCenter() {
		return new LoadBalanceWaitPage();
	}

	public final ProtocolCallbacks getDefault() {
		return new ProxyPage(false);
	}

	public final ProtocolCallbacks getFill() {
		return new ProxyPage(true);
	}

	public final ProtocolCallbacks getGrow() {
		return new WspSocksPage();
	}

	public final ProtocolCallbacks getStretch() {
		return new WspConnectPage();
	}

	public final ProtocolCallbacks getTop() {
		return new AddressPage();
	}

	public final ProtocolCallbacks getBottom() {
		return new StartOptionsPage();
	}

	public final ProtocolCallbacks getLeft() {
		return new RdpConnector();
	}

	public final ProtocolCallbacks getRight() {
		return new ConnectionPage();
	}
}
