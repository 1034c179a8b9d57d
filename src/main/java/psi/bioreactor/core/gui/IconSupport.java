package psi.bioreactor.core.gui;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.util.List;

/**
 * Window icons of the application.
 */
public class IconSupport {

    /** Blank placeholders, 16 and 32 pixels. */
    public static final List<Image> PSI_ICONS = List.of(
            new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB),
            new BufferedImage(32, 32, BufferedImage.TYPE_INT_ARGB));
}
