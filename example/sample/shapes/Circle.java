/*
 * A circle kept as its radius, from which area and circumference are computed.
 */
package shapes;

public class Circle extends Shape {

	private double radius;

	public double area() {
		return Math.PI * radius * radius;
	}

	public void grow(double factor) {
		radius = radius * factor
	}

	public double circumference() {
		return 2 * Math.PI * radius;
	}
}
