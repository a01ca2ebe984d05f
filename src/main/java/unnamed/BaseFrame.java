package unnamed;

import javax.swing.JFrame;

/** Base of the client's windows. */
public class BaseFrame extends JFrame {
    /**
     * Fixed serial version, since JFrame is Serializable; this class adds no fields.
     */
    private static final long serialVersionUID = 1L;
}
