/*
 * Panel that paints a fill colour and draws an image scaled and anchored to its bottom-right
 * corner. The result is cached in bufferedImage. The constructor and setImage rebuild the cache,
 * and paintComponent rebuilds it whenever the panel size differs from the cached size.
 */
package net.talranor.applet.cyl_digital;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JPanel;

public class ImagePanel extends JPanel {

	private Image originalImage;
	private Color color;
	private BufferedImage bufferedImage;

	/**
	 * Leaves originalImage null, so setImage must supply an image before the panel gets a non-zero
	 * size.
	 */
	public ImagePanel() {
		color = Color.white;
	}

	public ImagePanel(Image img, Color color) {
		if (color != null)
			this.color = color;
		else 
			this.color = Color.white;
		originalImage = img;
		buildBufferedImage();
	}

	public void paintComponent(Graphics g) {

		Dimension size = getSize();
		if (bufferedImage == null
				|| (bufferedImage.getWidth() != size.width || bufferedImage
						.getHeight() != size.height)) {
			buildBufferedImage();
		}

		if (bufferedImage != null) {
			g.drawImage(bufferedImage, 0, 0, size.width, size.height, null);
		}
	}
	
	void buildBufferedImage() {
	   Dimension size = getSize();
	   bufferedImage = null;
	      // With zero width or height no cache is built, and paintComponent draws nothing.
	      if (size.width > 0 && size.height > 0) {
	         float ratio, ratio2;
	         // Determine the scale ratio of the image
	         ratio = (float)size.height/originalImage.getHeight(null);
	         ratio2 = (float)size.width/originalImage.getWidth(null);
	         if (ratio2 > ratio)
	            ratio = ratio2;
	         // The scale that covers the panel is halved. Example: a 400x200 panel and a 100x100
	         // image give max(2, 4) = 4, halved to 2, so the image is drawn 200x200 at (200, 0).
	         ratio=ratio/2;
	         // Create a temporary image so that we can scale the image
	         int height = (int)(originalImage.getHeight(null)*ratio);
	         int width = (int)(originalImage.getWidth(null)*ratio);
	         bufferedImage = new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_RGB);
	         Graphics2D g = (Graphics2D) bufferedImage.getGraphics();
	         g.setColor(color);
	         g.fillRect(0, 0, size.width, size.height);
	         g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
	         // Draw the scaled image in the bottom right corner
	         g.drawImage(originalImage, size.width-width, size.height-height,width,height, null);
	      }
	   }

	void setImage(URL url) {
		// A null URL is ignored and the current image is kept.
		if (url != null) {
			ImageIcon i = new ImageIcon(url);
			originalImage = i.getImage();
			buildBufferedImage();
			
			
		}
	}
}
