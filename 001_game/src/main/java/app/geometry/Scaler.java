/*
 * Integer scaler whose calibrate stores input×10000/target as ratio; scaleUp divides by it and
 * scaleDown multiplies, so calibrate(480,240) maps 100 to 50 up and 200 down, and scaleUp before
 * calibrate divides by zero.
 */
package app.geometry;

public class Scaler {
 private int base=10000,ratio;

	public void calibrate(int input, int target) {
		ratio=(input*base)/target;
	}
	public int scaleUp(int src) {
		return (src*base)/ratio;
	}
	public int scaleDown(int src) {
		return (src*ratio)/base;
	}
}
