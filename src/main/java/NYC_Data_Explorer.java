import processing.core.PApplet;
import processing.core.PFont;
import processing.core.PImage;

public class NYC_Data_Explorer extends PApplet {
  String[] tod = new String[] {"000",      "1AM",                 "2MD", "3PM",                 "4NT"  };
  String[] todName = new String[] {
                          "Accumulated", "Morning Rush",        "Mid-day", "Afternoon Rush",  "Night"  };
  String[] quantity = new String[] {"both_people", "highway_carpeople", "highway_commercial", "highway_taxi", "transit_people"};
  String[] quantityName = new String[] {
                          "Accumulated People", "People in Cars", "Commercial Veh.", "Taxis", "People in Transit"};
  /**
   * Indexed [time][quantity]; null means no boundary map for that cell.
   */
  String[][] boundary =
    new String[][]
    {new String[] {"both_people", null, null, "highway_taxi", null},
     new String[] {null, null, "highway_commercial_AM", null, "transit_people_AM+PM"},
     new String[] {null, null, null, null, "transit_people_MD"},
     new String[] {null, null, null, null, "transit_people_AM+PM"},
     new String[] {null, null, "highway_commercial_NT", null, null}};
  
  PImage[][][] img = new PImage[tod.length][quantity.length][2];
  float imgw=1000, imgh=1000;
  PFont fn;
  /**
   * s* hold the enlarged selection, h* the hovered cell, l* the next image to load; -1 means none.
   */
  int st = -1, sq = -1, sT = -1, ht = -1, hq = -1, hT = -1, lt, lq, lT;
  float d = 10;
  
  public void setup() {
    size(1055, 1055);
    smooth();
    fn = createFont("Verdana", 14);
  }
  
  // tType: 0 is main chart, 1 is boundary map
  public void setupImage(int tt, int q, int tType) {
    String fName = tType == 0 ?
                   tod[tt] + "_" + quantity[q] + ".png" :
                   boundary[tt][q] + "__boundaries" + ".png";
    println(fName);
    img[tt][q][tType] = loadImage(fName);
    // Keeps a 1000x1000 area starting 300 pixels from the left; the source must be at least 1300
    // wide.
    img[tt][q][tType] = img[tt][q][tType].get(300, 0, 1000, 1000); // crop to image area only
  }
  
  /**
   * Left edge of cell x of n across span s. With s=1000, n=5, d=10: cells are 190 wide, x=0 gives
   * 40, x=1 gives 250, x=2 gives 450.
   */
  public float getPos(int x, int n, float s) {
    return 40 + x*((s - n*d)/n + d) + (x > 0 ? d : 0);
  }
  
  public void draw() {
    background(178.5F);
    
    if (img[tod.length-1][quantity.length-1][0] == null) { // last image not loaded yet
      textFont(fn);
      textAlign(CENTER, CENTER);
      fill(200, 0, 0);
      noStroke();
      textLeading(14*1.2F); 
      if (frameCount % 2 == 0) {
        text("Loading images...",
             getPos(tod.length-1, tod.length, imgw) + (imgw / tod.length - d)/2,
             getPos(quantity.length-1, quantity.length, imgw) + (imgh / quantity.length - d)/2);
      }
    }
    // lt, lq and lT start at 0, so the first frame loads the accumulated main chart. At most one
    // image loads per frame, keeping the window responsive.
    if (lt != -1) { // load one image (if has not been loaded) and resume drawing
      setupImage(lt, lq, lT);
      lT = -1; lq = -1; lt = -1;
    }
    
    int n = tod.length, N = quantity.length;
    stroke(200, 0, 0);
    strokeWeight(2);
    noFill();
    
    hq = -1; ht = -1; hT = -1; lq = -1; lt = -1;
    if (st != -1) { // enlarged image
      ht = st;
      hq = sq;
    }
    // Once a pending load is found, lt stops the outer loop; break only leaves the inner one.
    for (int q = 0; q < quantity.length && lt == -1; q++) {
      for (int t = 0; t < tod.length; t++) {
        if (img[t][q][0] == null) {
          lt = t; lq = q; lT = 0;
          break; // (no point of showing other boundaries when we don't have the main image)
        }
        // The grid is laid out even while an image is enlarged, so ht and hq follow the mouse over
        // the label strips for breadcrumb clicks.
        float x = getPos(t, n, imgw), y = getPos(q, N, imgh);
        image(img[t][q][0], x, y, imgw/n - d, imgh/N - d);  // scaled down

        // highlight (if no image is enlarged)
        if (mouseX > x && mouseX < x + imgw/n - d) { // mouse is on this time of day
          ht = t;
        }
        if (mouseY > y && mouseY < y + imgh/N - d) { // mouse is on this quantity
          hq = q;
        }
        if (ht == t && hq == q) {
          hT = 0;
        }
        
        if (boundary[t][q] != null) {
          if (img[t][q][1] == null) {
            lt = t; lq = q; lT = 1;
            break; // load the missing boundary map first
          }
        }
      }
    }
    // Rows 1 and 3 of column 4 name the same file, so this arc joins the two inset maps that show
    // it.
    if (img[3][4][1] != null) { // AM and PM are composed, so we'll connect them with an arch
      pushStyle();
      stroke(127);
      strokeWeight(1);
      float y = getPos(4, N, imgh) + 0.68F*(imgh/N - d) + 0.3F*(imgh/N - d)/2;
      float x1 = getPos(1, n, imgw) + 0.68F*(imgw/n - d) + 0.3F*(imgw/n - d)/2;
      float x2 = getPos(3, n, imgw) + 0.68F*(imgw/n - d) + 0.3F*(imgw/n - d)/2;
      bezier(x1, y, x1 + (x2 - x1)/6, y + 0.25F*imgh/N, x2 - (x2 - x1)/6, y + 0.25F*imgh/N, x2, y);
      popStyle();
    }
    for (int q = 0; q < quantity.length; q++) {
      for (int t = 0; t < tod.length; t++) {
        // Runs after the main pass, so hovering an inset, which lies inside its cell, overrides
        // hT=0 with 1.
        if (img[t][q][1] != null) { // there is a boundary map to draw
          float x = getPos(t, n, imgw), y = getPos(q, N, imgh);
          image(img[t][q][1], x + 0.68F*(imgw/n - d), y + 0.68F*(imgh/N - d),
                              0.3F*(imgw/n - d), 0.3F*(imgh/N - d));
          if (mouseX > x + 0.68F*(imgw/n - d) && mouseX < x + 0.68F*(imgw/n - d) + 0.3F*(imgw/n - d) &&
              mouseY > y + 0.68F*(imgh/N - d) && mouseY < y + 0.68F*(imgh/N - d) + 0.3F*(imgh/N - d)) {
            hT = 1;
          }
        }
        
      }
    }
  
    
    if (st == -1 && ht != -1 && hq != -1) { // higlight if no image is enlarged
      if (hT == 0) {
        rect(getPos(ht, n, imgw), getPos(hq, N, imgh), imgw/n - d, imgh/N - d);
      }
      else {
        rect(getPos(ht, n, imgw) + 0.68F*(imgw/n - d), getPos(hq, N, imgh) + 0.68F*(imgh/N - d),
             0.3F*(imgw/n - d), 0.3F*(imgh/N - d));
      }
    }
      
    if (st != -1) { // image is enlarged
      // Skips the labels this frame; the next frame loads the image.
      if (img[st][sq][sT] == null) { // don't keep looking
        lt = st; lq = sq; lT = sT;
        return;
      }
      image(img[st][sq][sT], 40, 40); // original image
      // 10 + (100 - 40)/2 = 40 for n = N = 5, so the border matches the enlarged image.
      rect(10 + (100 - 10*(n-1))/2, 10 + (100 - 10*(N-1))/2, imgw, imgh); // border of enlarged
      
      // display other image and highlight
      if (sT == 1) {
        if (img[st][sq][0] != null) { // the chart may still be loading
          image(img[st][sq][0], 50, 50, imgw / 6, imgh / 6);
        }
        if (mouseX > 50 && mouseX < 50 + imgw / 6 && mouseY > 50 && mouseY < 50 + imgh / 6) {
          rect(50, 50, imgw / 6, imgh / 6);
        }
      }
      else {
        if (img[st][sq][1] != null) { // there is a boundary map, and it has been loaded
          // Places the inset 10 pixels inside the bottom-right corner: 40 + 1000 - 333.3 - 10 =
          // 696.7.
          image(img[st][sq][1], 40 + imgw - imgw / 3 - 10, 40 + imgh - imgh / 3 - 10,
                                imgw / 3, imgh / 3);
          
          if (mouseX > 40 + imgw - imgw / 3 - 10 && mouseX < 40 + imgw - imgw / 3 - 10 + imgw / 3 &&
              mouseY > 40 + imgh - imgh / 3 - 10 && mouseY < 40 + imgh - imgh / 3 - 10 + imgh / 3) {
            rect(40 + imgw - imgw / 3 - 10, 40 + imgh - imgh / 3 - 10, imgw / 3, imgh / 3);
          }
        }
      }
    }
    // write text
    textFont(fn);
    textAlign(CENTER, CENTER);
    noStroke();
    strokeWeight(1);
    for (int t = 0; t < tod.length; t++) {
      boolean hl = st == -1 && ht == t ||
                   st != -1 && (st == t || mouseY < 40 && ht == t);
      if (hl ||
          sT == 1 && sq == 4 && (st == 1 || st == 3) && (t == 1 || t == 3)) { // don't fade
        hl = true; // don't fade
      }
      boolean fade = false; // fade text if there is no map
      if (sT == 1) {
        if (boundary[t][sq] == null) {
          fade = true;
        }
      }
      fill(hl && !fade ? color(200, 0, 0) : (fade ? color(127) : 0 ));
      text(todName[t], getPos(t, n, imgw) + (imgw / n - d)/2, 20);
    }
    for (int q = 0; q < quantity.length; q++) {
      boolean hl = sq == -1 && hq == q ||
                   sq != -1 && (sq == q || mouseX < 40 && hq == q);
      boolean fade = false;
      if (sT == 1) {
        fade = true;
        for (int t = 0; t < tod.length; t++) {
          if (boundary[t][q] != null) {
            fade = false;
          }
        }
      }
      fill(hl && !fade ? color(200, 0, 0) : (fade ? color(127) : 0 ));
      pushMatrix();
      translate(20, getPos(q, N, imgh) + (imgh / N - d)/2);
      rotate(-HALF_PI);
      text(quantityName[q], 0, 0);
      popMatrix();
    }
    
  }
  
  // select image (and image type) to be enlarged
  public void mousePressed() {
    if (st != -1) {
      // In boundary mode, if the clicked quantity has no map at this time, jump to its first time
      // that has one; if none exists, keep everything.
      if (mouseX < 40 && hq != -1) { // breadcrump
        if (sT == 0 || boundary[st][hq] != null) {
          // maintain t, change q
        }
        else { // maintain q, change t 
          int t = -1;
          for (int i = 0; i < tod.length; i++) {
            if (boundary[i][hq] != null) {
              t = i; break;
            }
          }
          if (t != -1) {
            sq = hq; st = t;
          }
          return;
        }
        sq = hq;
      }
      else if (mouseY < 40 && ht != -1) { // breadcrump
        if (sT == 0 || boundary[ht][sq] != null) {
          st = ht;
        }
        
      }
      else if(sT == 1 && mouseX > 50 && mouseX < 50 + imgw / 6 && mouseY > 50 && mouseY < 50 + imgh / 6) { // reverse to main map
        sT = 0;
      }
      else if(sT == 0 && boundary[st][sq] != null && mouseX > 40 + imgw - imgw / 3 - 10 && mouseX < 40 + imgw - imgw / 3 - 10 + imgw / 3 &&
         mouseY > 40 + imgh - imgh / 3 - 10 && mouseY < 40 + imgh - imgh / 3 - 10 + imgh / 3) { // go to boundary map
        sT = 1;
      }else {
        sT = -1; sq = -1; st = -1; // exit enlarged
      }
    }
    else if (ht != -1 && hq != -1) { // enlarge
      st = ht; sq = hq; sT = max(0, hT);
    }
  }
  
  public void changeTime(int i) {
    if (st + i >= 0 && st + i < tod.length) {
    if (sT == 0 || boundary[st + i][sq] != null) {
      st = st + i;
    }
    else { // map is missing at this time, quantity combination
      // Skips times without a map; going past either end leaves st unchanged. For sq=2 and st=1,
      // RIGHT lands on 4.
      changeTime(i < 0 ? i - 1 : i + 1);
    }
    }
  }
  
  public void changeQuantity(int j) {
    if (sq + j >= 0 && sq + j < quantity.length) {
      int t = -1;
      for (int i = 0; i < tod.length; i++) {
        if (boundary[i][sq + j] != null) {
          t = i; break;
        }
      }
      // In boundary mode, quantity 1 has no map at any time, so UP and DOWN step over it.
      if (sT == 0 || boundary[st][sq + j] != null || t != -1) {
        sq = sq + j;
        if (sT == 1 && boundary[st][sq] == null) {
          st = t; // if it exists
        }
      }
      else { // map is missing at this time, quantity combination
        changeQuantity(j < 0 ? j - 1 : j + 1);
      }
    }
  }
  
  // key selection
  public void keyPressed() {
    // Without a hovered cell, max picks index 0.
    if (keyEvent.getKeyCode() == ENTER) { // enter / selections and deselects
      if (st != -1) {
        sT = -1; sq = -1; st = -1;
      }
      else {
        st = max(0, ht); sq = max(0, hq); sT = max(0, hT);
      }
    }
    if (st == -1) { // nothing enlarged
      return;
    }
    
    switch (keyEvent.getKeyCode()) {
      case LEFT:
          changeTime(-1);
        break;
      case RIGHT:
          changeTime(1);
        break;
      case DOWN:
          changeQuantity(1);
        break;
      case UP:
          changeQuantity(-1);
        break;
      case 32: // space, switch between main map and boundary map
        // Always allows a return to the main chart, but opens the boundary map only where one
        // exists.
        if (sT == 1 || boundary[st][sq] != null) {
          sT = 1 - sT;
        }
        break;
    }
  }
  
  static public void main(String[] passedArgs) {
    PApplet.main(new String[] { "--bgcolor=#FFFFFF", "NYC_Data_Explorer" });
  }
}
