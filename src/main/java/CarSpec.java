/**
 * Holds one car's tuning values, each narrowed to a byte or short, plus an angle in table steps
 * and two halved table values taken at that angle. The constructor stores the arguments and
 * converts degrees to steps, then calls setAngle so sinHalf and cosHalf are filled before use. Any
 * later angle change should go through setAngle, so that those halves match the new angle.
 */
public final class CarSpec
{
	public short    angle;
    public short    width;
    public short    height;
    public short    sinHalf;
    public short    cosHalf;
    public short    negDepth;
    public boolean  active;
    public boolean  flipped;
    public byte     power;
    public byte     grip;
    public byte     brake;
    public byte     steer;
    public byte     spring;
    public byte     damping;
    public byte     torque;
    public byte     wheelBase;
    public byte     weight;
    public byte     lift;
    public byte     radiusX;
    public byte     drag;

	public CarSpec() {}

    public CarSpec(int power, int grip, int wheelBase, int radiusX, int angleDeg, int width, int depth, int weight,
                   int spring, int damping, int drag, boolean active, boolean flipped, int torque, int brake, int steer,
                   int lift)
    {
        this.power = (byte) power;
        this.grip = (byte) grip;
        this.brake = (byte) brake;
        this.steer = (byte) steer;
        this.spring = (byte) spring;
        this.damping = (byte) damping;
        this.active = active;
        this.flipped = flipped;
        // Depth is stored negated; the byte casts in this constructor keep only the low 8 bits, so
        // inputs outside -128..127 wrap around.
        this.negDepth = (short) (-depth);
        this.width = (short) width;
        this.torque = (byte) torque;
        this.wheelBase = (byte) wheelBase;
        this.weight = (byte) weight;
        this.lift = (byte) lift;
        this.radiusX = (byte) radiusX;
        this.drag = (byte) drag;
        // degrees converted to table steps
        this.angle = (short) (angleDeg * MathTables.trackLength / 360);
        // The integer division truncates, so 90 degrees gives trackLength / 4 steps rounded down.
        setAngle(this.angle);
    }

    public void setAngle(int ang)
    {
        this.angle = (short) ang;
        // Only one wrap is added, so a negative angle must not be below -trackLength; the field
        // itself keeps the unwrapped value.
        if (ang < 0) ang += MathTables.trackLength;
        this.sinHalf = (short) (MathTables.cosine(ang) / 2);
        // sinHalf takes half of MathTables.cosine and cosHalf takes half of the sineTable entry,
        // at the same wrapped index.
        this.cosHalf = (short) (MathTables.sineTable[ang] / 2);
    }

    public int scaleByCos(int value)
    {
        int a = (this.angle < 0) ? this.angle + MathTables.trackLength : this.angle;
        // Shifting right by 15 divides the product by 32768, rounding toward negative infinity.
        return value * MathTables.sineTable[a] >> 15;
    }
}
