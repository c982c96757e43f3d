package com.ec.ecdm.co.screens.model.web;

import com.aspose.cells.Color;

import java.util.HashSet;
import java.util.Random;

import jxl.format.Colour;

import org.apache.log4j.Logger;

/******************************************************************************
 * Creates different colors for every mapping line in an Excel sheet. It puts the Colors in a
 * HashSet to avoid creating duplicate Colors. After creating a random color it checks whether it
 * was already used or matches the previous color. If yes it creates another random Color. It does
 * this up to a 100 times, after which the last created color is returned anyway.
 * 
 ******************************************************************************/
public class EcColors{

  /**
   * The log instance.
   */
  private Logger log = Logger.getLogger(EcColors.class.getName());

  /**
   * Set to store all Colors used.
   */
  public HashSet <Color> usedColors = new HashSet<Color>();
  /**
   * Set to store all Colours used.
   */
  public HashSet <Colour> usedColours = new HashSet<Colour>();

  /**
   * To avoid duplicates stores old Color.
   */
  private com.aspose.cells.Color oldColor = null;
  /**
   * To avoid duplicates stores old Colour.
   */
  private Colour oldColour = null;

  /**
   * Sets the previous Color, which the next new Color should not repeat.
   * 
   * @param oldColor
   *          the previous Color
   */
  public void setPreviousColor(com.aspose.cells.Color oldColor){
    // Only the next getNewColor call reads this value; it is not added to usedColors.
    this.oldColor = oldColor;
  }

  /**
   * Sets the previous Colour, which the next new Colour should not repeat.
   * 
   * @param oldColor
   *          the previous Colour
   */
  public void setPreviousColor(Colour oldColor){
    // Only the next getNewColour call reads this value; it is not added to usedColours.
    this.oldColour = oldColor;
  }

  /**
   * Returns a new Color as soon as the random color is not yet in use and avoids duplicates
   * 
   * @return the new Color which was created
   */
  public com.aspose.cells.Color getNewColor(){

    // Draws until a color is neither in usedColors nor the previous color, for at most 100 tries;
    // a color accepted on the last try is stored, but a rejected one is returned without being
    // stored.
    boolean loop = false;
    int counter = 0;

    Color color = null;

    do{
      color = getColor();
      // The previous color is compared by reference, while usedColors relies on equals and
      // hashCode.
      if(usedColors.contains(color) || oldColor == color){
        loop = true;
      }else{
        // Accepted colors stay in this instance for good; once all 14 reachable colors are used,
        // every later call uses up the 100 tries and returns a repeat.
        usedColors.add(color);
        loop = false;
      }
      counter++;
    }while(loop && counter < 100);
    // color is never null here because every value of n from 1 to 15 has a case.
    log.debug("New Color: (" + color.getRed() + "," + color.getGreen() + "," + color.getBlue()
        + ")");
    return color;
  }

  /**
   * Returns a new Colour as soon as the random colour is not yet in use and avoids duplicates
   * 
   * @return the new Colour which was created
   */
  public Colour getNewColour(){

    boolean loop = false;
    int counter = 0;

    Colour colour = null;

    do{
      colour = getColour();
      // The previous colour is compared by reference; usedColours relies on equals and hashCode.
      if(usedColours.contains(colour) || oldColour == colour){
        loop = true;
      }else{
        // Once all 14 reachable colours are stored, every later call runs all 100 tries and
        // returns a repeat.
        usedColours.add(colour);
        loop = false;
      }
      counter++;
    }while(loop && counter < 100);
    log.debug("New Colour: (" + colour.getValue() + ")");
    return colour;
  }

  /**
   * Creates a new random Color
   * 
   * @return the new Color which was created
   */
  private com.aspose.cells.Color getColor(){
    com.aspose.cells.Color c = null;
    Random generator = new Random();
    int n;

    // nextInt(15) gives 0 to 14, so n is 1 to 15; blue has 2 chances in 15 and each other color 1,
    // which makes 14 distinct colors.
    n = generator.nextInt(15) + 1;

    switch(n){
      case (1):
        c = Color.getBlue();
        break;
      case (2):
        c = Color.getBlue();
        break;
      case (3):
        c = Color.getCyan();
        break;
      case (4):
        c = Color.getGray();
        break;
      case (5):
        c = Color.getGreen();
        break;
      case (6):
        c = Color.getLime();
        break;
      case (7):
        c = Color.getMagenta();
        break;
      case (8):
        c = Color.getMaroon();
        break;
      case (9):
        c = Color.getNavy();
        break;
      case (10):
        c = Color.getOlive();
        break;
      case (11):
        c = Color.getPurple();
        break;
      case (12):
        c = Color.getRed();
        break;
      case (13):
        c = Color.getSilver();
        break;
      case (14):
        c = Color.getTeal();
        break;
      case (15):
        c = Color.getYellow();
        break;
      case (16):
        c = Color.getRed();
        break;
    }

    return c;
  }

  /**
   * Creates a new random Colour
   * 
   * @return the new Colour which was created
   */
  private Colour getColour(){
    Colour c = null;
    Random generator = new Random();
    int n;

    // n is 1 to 15; BLUE has 2 chances in 15, giving 14 distinct colours.
    n = generator.nextInt(15) + 1;

    switch(n){
      case (1):
        c = Colour.BLUE;
        break;
      case (2):
        c = Colour.BLUE;
        break;
      case (3):
        c = Colour.CORAL;
        break;
      case (4):
        c = Colour.GRAY_50;
        break;
      case (5):
        c = Colour.GREEN;
        break;
      case (6):
        c = Colour.LIME;
        break;
      case (7):
        c = Colour.DARK_PURPLE;
        break;
      case (8):
        c = Colour.GRAY_80;
        break;
      case (9):
        c = Colour.LIGHT_GREEN;
        break;
      case (10):
        c = Colour.LIGHT_ORANGE;
        break;
      case (11):
        c = Colour.PINK;
        break;
      case (12):
        c = Colour.RED;
        break;
      case (13):
        c = Colour.SKY_BLUE;
        break;
      case (14):
        c = Colour.TEAL;
        break;
      case (15):
        c = Colour.YELLOW;
        break;
      case (16):
        c = Colour.RED;
        break;
    }

    return c;
  }
}
