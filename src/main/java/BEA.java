/**
 * Plain holder of a position, horizontal step, frame and image id 24.
 */
public class BEA {
	public int beaX, beaY, addX;

	public int imageID = 24, frameNo;
	
	public BEA(){}
	
	public BEA(int x, int y){beaX = x; beaY = y;}
}
