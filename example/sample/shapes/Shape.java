/*
 * Base shape of zero area; describe embeds whatever area() returns.
 */
package shapes;

public class Shape {

	public double area() {
		return 0;
	}

	public String describe() {
		return "a shape of area " + area();
	}

	public void moveBy(int dx, int dy) {
	}
}
