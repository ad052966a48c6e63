// Part of the backend stand-in: draws a subscriber's virtual club card (a PNG with a header band and
// the member number as bars, four per digit) and gives it as base64, as the card service answers it.
package backend;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Base64;

import javax.imageio.ImageIO;

final class Card {

    private Card() {
    }

    static String png(String number) throws IOException {
        System.setProperty("java.awt.headless", "true");
        BufferedImage card = new BufferedImage(340, 214, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = card.createGraphics();
        g.setColor(new Color(0x1A, 0x3C, 0x6E));
        g.fillRect(0, 0, 340, 214);
        g.setColor(new Color(0xF2, 0xB1, 0x34));
        g.fillRect(0, 24, 340, 36);
        g.setColor(Color.WHITE);
        g.fillRect(20, 120, 300, 70);
        g.setColor(Color.BLACK);
        int x = 30;
        for (char c : number.toCharArray()) {
            if (!Character.isDigit(c)) continue;
            for (int bit = 3; bit >= 0; bit--) {
                int width = ((c - '0') >> bit & 1) == 1 ? 4 : 2;
                g.fillRect(x, 130, width, 50);
                x += width + 2;
            }
            x += 2;
        }
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(card, "png", png);
        return Base64.getEncoder().encodeToString(png.toByteArray());
    }
}
