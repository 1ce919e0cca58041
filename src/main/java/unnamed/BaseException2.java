package unnamed;

public class BaseException2 extends Exception {
    public BaseException2() {
        super();
    }

    public BaseException2(String message) {
        super(message);
    }
}
