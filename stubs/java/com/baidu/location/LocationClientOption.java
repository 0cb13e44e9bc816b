// Stand-in for the Baidu location SDK's LocationClientOption. Of its settings the stand-in client
// honours setOpenGps (GPS is read only when it is on); the others describe the SDK's own service.
package com.baidu.location;

public class LocationClientOption {
	public enum LocationMode {
		Hight_Accuracy, Battery_Saving, Device_Sensors
	}

	boolean openGps;

	public void setOpenGps(boolean openGps) {
		this.openGps = openGps;
	}

	public void setLocationMode(LocationMode mode) {
	}

	public void setProdName(String name) {
	}

	public void setCoorType(String coorType) {
	}

	/**
	 * Ignored here; the SDK repeats fixes at this span.
	 */
	public void setScanSpan(int millis) {
	}

	public void setTimeOut(int timeOut) {
	}
}
