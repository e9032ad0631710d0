package hob.rdpsound;

import java.util.Vector;

final class VolumeControl {
	int volumeLeft  = 0xffff;
	int volumeRight = 0xffff;
	boolean muted = false;
	
	// effective values after applying the parent
	int effectiveLeft  = 0xffff;
	int effectiveRight = 0xffff;
	boolean effectiveMuted = false;
	
	private VolumeControl parent;
	Vector children;
	private Vector listeners;
	
	protected VolumeControl(VolumeControl parent) {
		super();
		this.children = new Vector();
		this.listeners = new Vector();
		this.parent = parent;
		if (this.parent != null) {
		  this.parent.addChild(this);
		}
	}
	
	// add child to children and update it
	private void addChild(VolumeControl child) {
		if (!children.contains(child)) {
			children.addElement(child);
			child.applyParentVolume(effectiveLeft, effectiveRight);
			child.applyParentMute(effectiveMuted);
		}
	}
	
	protected final void addListener(SessionListener listener) {
		if (!listeners.contains(listener)) {
			listeners.addElement(listener);
		}
	}
	
	protected final void removeListener(SessionListener listener) {
		listeners.removeElement(listener);
	}
	
	// compute effective left volume from parent
	private int computeLeft() {
		return parent != null ? scaleVolume(parent.computeLeft(), volumeLeft) : volumeLeft;
	}
	
	// compute effective right volume from parent
	private int computeRight() {
		return parent != null ? scaleVolume(parent.computeRight(), volumeRight) : volumeRight;
	}
	
	// compute effective mute from parent
	final boolean isEffectivelyMuted() {
		return (
		  parent != null 
		  ? (parent.isEffectivelyMuted() || muted) 
		   : muted
	  );
	}
	
	private static int scaleVolume(int left, int right) {
		return (int)(((double)left*(double)right)/65535.0);
	}
	
  // update VolumeControl with changes in parent
	private boolean applyParentVolume(int parentLeft, int parentRight) {
		updateEffective(
		    scaleVolume(parentLeft, volumeLeft),
		    scaleVolume(parentRight, volumeRight)
	    );
		return true;
	}
	
  // update VolumeControl with changes in parent
	private void applyParentMute(boolean parent) {
		setMuted(parent || muted);
	}
	
	// set own volume and update effective volume
	public final boolean setVolume(int left, int right) {
		if (left < 0) {
			left = 0;
		}
		else if (left > 0xffff)	{
			left = 0xffff;
		}
		if (right < 0) {
			right = 0;
		}
		else if (right > 0xffff)	{
			right = 0xffff;
		}
		if (volumeLeft == left && volumeRight == right) {
			return false;
		}
		volumeLeft = left;
		volumeRight = right;
		return updateEffective(computeLeft(), computeRight());
	}
	
	// update effective mute and notify children and listeners
	final boolean setMuted(boolean mute) {
		if (mute != effectiveMuted) {
			effectiveMuted = mute;
			for (int i = 0; i < children.size(); i++) {
				((VolumeControl)children.elementAt(i)).applyParentMute(mute);
			}
			for (int j = 0; j < listeners.size(); j++) {
				((SessionListener)listeners.elementAt(j)).muteHasChanged(mute);
			}
		}
		return true;
	}
	
	// update effective volume and notify children and listeners
	private boolean updateEffective(int left, int right) {
		if (left == effectiveLeft && right == effectiveRight) {
			return false;
		}
		effectiveLeft = left;
		effectiveRight = right;
		for (int i = 0; i < children.size(); i++) {
			((VolumeControl)children.elementAt(i)).applyParentVolume(left, right);
		}
		for (int j = 0; j < listeners.size(); j++) {
			((SessionListener)listeners.elementAt(j)).volumeHasChanged(left, right);
		}
		return true;
	}
}
