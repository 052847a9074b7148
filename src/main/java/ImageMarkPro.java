/*
 * A two-window image marking tool built on Processing. The 600x300 control window shows Open and
 * Save buttons and a key legend, and the file dialogs call back into fileSelected and fileOutput.
 * A successful open builds a WorkArea, a second sketch window that shows a MarkableImage, where
 * clicks add or remove numbered markers. Both windows share the outer flags: imageOpened turns the
 * Save button on or off and gates the q/w keys, and error controls the format message. Saving
 * writes the image with its markers drawn in, plus a text file of marker coordinates.
 */
import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;

import processing.core.PApplet;
import processing.core.PGraphics;
import processing.core.PImage;

public class ImageMarkPro extends PApplet{
  WorkArea W;
  Button open, save;
  boolean error = false;
  boolean once = false;
  boolean imageOpened = false;

  public void settings(){
    size(600,300);
  }

  public void setup(){
    open = new Button(100,100,"Open Image...");
    save = new Button(275,100,"Save Image...");
    save.disable();
    defGUI();
  }

  public void defGUI(){
    background(255);
    fill(0);
    textSize(20);
    textAlign(LEFT,CENTER);
    text("Q = fit display",400,75);
    text("W = original size",400,125);
    text("+/- = marker size",400,175);
    text("C = marker color",400,225);

  }

  public void draw(){
    // While error is set the background is not cleared, so the message stays on screen; once stops
    // it being redrawn every frame. error is cleared only by a later successful open.
    if((error)&&(!once)){
      fill(255, 0, 0);
      textSize(20);
      textAlign(LEFT,CENTER);
      text("Image format not recognized...",25,175);
      once = true;
    }else if(!error){
      defGUI();
      once = false;
    }
    open.display();
    // The open window's state is read every frame, so closing that window turns Save off on the
    // next frame.
    if(imageOpened){save.enable();} else{save.disable();}
    save.display();
  }

  public void mousePressed(){
    if(mouseButton == LEFT){
      if(open.checkInside()){
        selectInput("Select an image:","fileSelected");
      }
      if((save.enabled)&&(save.checkInside())){
        selectOutput("Choose file name:","fileOutput");
      }
    }
  }

  public void keyPressed(){
    // Only q and w are forwarded here; the other legend keys are handled in the image window's own
    // keyPressed.
    if((key == 'q' || key == 'Q')&&(imageOpened)){
      W.fitWindow();
    }
    if((key == 'w' || key == 'W')&&(imageOpened)){
      W.originalSize();
    }
  }

  public void fileOutput(File selection){
    if (selection == null) {
      println("Window was closed or the user hit cancel.");
    } else {
      String name = selection.getName().toUpperCase();
      // A name with none of the five extensions gets ".png" added. For example, "scan" gives
      // "scan.png" and "scan.txt".
      if((!name.endsWith(".JPG"))&&(!name.endsWith(".GIF"))&&(!name.endsWith(".PNG"))&&(!name.endsWith(".JPEG")&&(!name.endsWith(".TGA")))){
        W.saveImage(selection.getAbsolutePath()+".png");
        W.saveMarkers(selection.getParent()+File.separator+selection.getName()+".txt");
      } else{
        W.saveImage(selection.getAbsolutePath());
        // The original-case name is taken again so that, for example, "Scan.JPG" gives markers in
        // "Scan.txt"; lastIndexOf finds the dot, which the extension check guarantees.
        name = selection.getName();
        int ind = name.lastIndexOf('.');
        name = name.substring(0,ind);
        W.saveMarkers(selection.getParent()+File.separator+name+".txt");
      }
    }
  }

  public void fileSelected(File selection){
    if (selection == null) {
      println("Window was closed or the user hit cancel.");
    } else {
      String name = selection.getName().toUpperCase();
      if((!name.endsWith(".JPG"))&&(!name.endsWith(".GIF"))&&(!name.endsWith(".PNG"))&&(!name.endsWith(".JPEG")&&(!name.endsWith(".TGA")))){
        error = true;
      } else{
        // The previous window is closed first. Its exit() clears imageOpened, which is set again
        // just below.
        if(W!=null){W.closeArea();}
        W = new WorkArea(selection.getAbsolutePath());
        imageOpened = true;
        error = false;
      }
    }
  }

  class WorkArea extends PApplet{
    MarkableImage MI;
    PImage IM;
    float s;
    String path;
    int col;
    /**
     * Six marker colours with alpha 200, cycled by changeMarkerColor.
     */
    final int[] COL = {color(255,0,0,200),color(0,255,0,200),color(0,0,255,200),color(255,255,0,200),color(255,0,255,200),color(0,255,255,200)};

    WorkArea(String p){
      super();
      path = p;
      // runSketch starts this as its own window; setup, and so MI, only exist once that sketch
      // starts.
      runSketch(new String[]{this.getClass().getSimpleName()},this);
    }

    // Closing the image window only marks the image as closed in the main sketch
    public void exit(){
      imageOpened = false;
      print("!");
    }

    public void closeArea(){
      // Hides and disposes of the window, then calls the overridden exit so the flag is cleared
      // without stopping the program.
      dispose();
      surface.setVisible(false);
      exit();
    }

    public void settings(){}

    public void setup(){
      background(255);
      col=0;
      IM = loadImage(path);
      surface.setLocation(0,0);
      surface.setSize(IM.width,IM.height);
      s = parseFloat(height)/IM.height;
      // Marker diameter starts at 1/90 of the longer image side. For example, a 1800x1200 image
      // gives 20 pixels.
      MI = new MarkableImage(IM,0,0,max(IM.width,IM.height)*(1/90f),COL[col]);
      MI.setApplet(this);
      fitWindow();
      MI.imShow();
    }

    public void draw(){
      MI.imShow();
    }

    public void mousePressed(){
      if(mouseButton == LEFT){
        MI.addMarker(mouseX,mouseY);
      } else{
        MI.removeMarker(mouseX,mouseY);
      }
      MI.imShow();
    }

    public void fitWindow(){
      // The window height becomes 90% of the display height and the width keeps the image's
      // aspect. For example, on a 1000-pixel display a 1800x1200 image gets 1350x900, and with
      // height at 900 the scale is 900/1200 = 0.75.
      surface.setSize((int)(displayHeight*0.9f*(parseFloat(IM.width)/IM.height)),(int)(displayHeight*0.9f));
      s = parseFloat(height)/IM.height;
      surface.setLocation(0,0);
      MI.setScale(s);
    }

    public void originalSize(){
      surface.setSize(IM.width,IM.height);
      // At original size the intended scale is 1, since height equals the image height.
      s = parseFloat(height)/IM.height;
      MI.setScale(s);
    }

    public void changeMarkerSize(float n){
      // setSize clamps at 1, so repeated '-' never makes markers vanish or go negative.
      MI.setSize(MI.getSize()+n);
    }

    public void changeMarkerColor(){
      // Wraps around the table, so from index 5 the next colour is index 0.
      col = (col+1)%COL.length;
      MI.setColor(COL[col]);
    }

    public void saveImage(String pt){
      MI.exportImage(pt);
    }

    public void saveMarkers(String pt){
      MI.exportMarkers(pt);
    }

    public void keyPressed(){
      if(key == 'q' || key == 'Q'){
        fitWindow();
      }
      if(key == 'w' || key == 'W'){
        originalSize();
      }
      if(key == 'c' || key == 'C'){
        changeMarkerColor();
      }
      if(key == '+'){
        changeMarkerSize(1);
      }
      if(key == '-'){
        changeMarkerSize(-1);
      }
    }

  }

  class Button{
    float posX,posY,w,h,txS;
    String tx;
    int cen,csel,cds,ctx;
    boolean enabled;

    Button(float posX,float posY,float w,float h,String tx){
      this.posX = posX;
      this.posY = posY;
      this.tx = tx;
      cen = color(180);
      csel = color(100);
      cds = color(220);
      ctx = 0;
      this.w = w;
      this.h = h;
      // Text size grows with button area; the default 150x100 button gets 20.
      txS = (w*h)/750;
      enabled=true;
    }

    Button(float posX,float posY,String tx){
      this(posX,posY,150,100,tx);
    }

    public void enable(){
      enabled = true;
    }

    public void disable(){
      enabled = false;
    }

    public void display(){
      if(!enabled){
        fill(cds);
        ctx = color(128);
      } else{
        ctx = color(0);
        if(checkInside()){
          fill(csel);
        } else{
          fill(cen);
        }
      }
      noStroke();
      rectMode(CENTER);
      rect(posX,posY,w,h,7);
      fill(ctx);
      textAlign(CENTER,CENTER);
      textSize(txS);
      text(tx,posX,posY,w,h);
    }

    public boolean checkInside(){
      // posX/posY are the centre, matching rectMode(CENTER). The strict comparisons leave the
      // border pixels outside.
      if(mouseX<posX+w/2&&mouseX>posX-w/2&&mouseY<posY+h/2&&mouseY>posY-h/2){
        return true;
      } else return false;
    }
  }

  class MarkableImage{
    PImage I;
    /**
     * Parallel to removed: a slot keeps its index when its marker is removed, so labels and
     * exported indices stay stable. cont counts the slots and next is the slot the next add fills.
     */
    ArrayList<Marker> markers;
    ArrayList<Boolean> removed;
    float posX,posY,size;
    int c,cont,next;
    float scale;
    PApplet applet = null;

    MarkableImage(PImage I,float posX,float posY,float size,int c){
      this.I = I;
      this.posX = posX;
      this.posY = posY;
      this.size = size;
      this.c = c;
      markers = new ArrayList<Marker>();
      removed = new ArrayList<Boolean>();
      cont = 0;
      next = 0;
      scale = 1;
    }

    MarkableImage(PImage I,float posX,float posY,float size){
      this(I,posX,posY,size,color(255,0,0,180));
    }

    MarkableImage(PImage I,float posX,float posY){
      this(I,posX,posY,max(I.height/50,10));
    }

    MarkableImage(PImage I,float size){
      this(I,0,0,size);
    }

    MarkableImage(PImage I){
      this(I,0,0,max(I.height/50,10));
    }

    public void setScale(float s){
      scale = s;
    }

    public void setApplet(PApplet p){
      applet = p;
    }

    public float getSize(){
      return size;
    }

    public void setSize(float s){
      size = max(1,s);
      for(int i=0;i<markers.size();i++){
        markers.get(i).setSize(size);
      }
    }

    public void setColor(int c){
      this.c = c;
      for(int i=0;i<markers.size();i++){
        markers.get(i).setColor(c);
      }
    }

    // First removed slot that can be reused, or the end of the list
    public int findNext(){
      for(int i=0;i<markers.size();i++){
        if(removed.get(i)){
          return i;
        }
      }
      // cont equals the list size, so with no removed slot new markers are appended.
      return cont;
    }

    public int findFirst(){
      for(int i=0;i<markers.size();i++){
        if(!removed.get(i)){
          return i;
        }
      }
      // -1 means no active marker; removeMarker and exportMarkers test for it.
      return -1;
    }

    public int findLast(){
      for(int i=markers.size()-1;i>=0;i--){
        if(!removed.get(i)){
          return i;
        }
      }
      return -1;
    }

    public void addMarker(float x,float y){
      // For example, with slots 0,1,2 and slot 1 removed, next is 1, so the new marker takes slot
      // 1 with label "1" and next returns to 3.
      if(next==cont){
        // Clicks arrive in window pixels and are divided by scale, so markers are kept in image
        // pixels whatever the window size.
        markers.add(new Marker(x/scale,y/scale,size,c,str(cont)));
        removed.add(false);
        cont++;
        next++;
      } else{
        markers.set(next,new Marker(x/scale,y/scale,size,c,str(next)));
        removed.set(next,false);
        next = findNext();
      }
    }

    // Removes the nearest visible marker if the click falls within its radius
    public void removeMarker(float x, float y){
      int f = findFirst();
      if(f<0){return;}
      int minId = f;
      Marker minMk = markers.get(f);
      float minDs = dist(x/scale,y/scale,minMk.x,minMk.y);
      // Using <= means that when two markers are the same distance away, the later index wins.
      // Removed slots are skipped by the flag test.
      for(int i=f;i<markers.size();i++){
        float d = dist(x/scale,y/scale,markers.get(i).x,markers.get(i).y);
        if(d<=minDs&&!removed.get(i)){
          minId = i;
          minMk = markers.get(i);
          minDs = d;
        }
      }
      // Markers are stored in image pixels while the click arrives in window pixels, so the click
      // is divided by scale; size is a diameter in image pixels, so its half, the drawn dot's
      // radius, is compared against a distance in image pixels.
      if(dist(x/scale,y/scale,minMk.x,minMk.y)<size/2){
        removed.set(minId,true);
      }
      // A removed slot may now be the lowest free one, so next is recomputed.
      next = findNext();
    }

    public void imShow(){
      // Without an applet the outer control sketch would be drawn on; WorkArea always sets its
      // own.
      if(applet==null){
        image(I,posX,posY,I.width*scale,I.height*scale);
      } else{
        applet.image(I,posX,posY,I.width*scale,I.height*scale);
      }
      for(int i=0;i<markers.size();i++){
        if(!removed.get(i)){
          if(applet==null){
            markers.get(i).display(scale);
          } else{
            markers.get(i).display(scale,applet);
          }
        }
      }
    }

    // Removed markers are written as -1,-1 so indices stay stable
    public void exportMarkers(String path){
      // Removed slots after the last active marker are not written. For example, with slots 0
      // active, 1 removed, 2 active and 3 removed, three lines are written for indices 0 to 2.
      int last = findLast();
      PrintWriter output = createWriter(path);
      if(last<0){
        output.println("No markers");
        output.flush();
        output.close();
        return;
      }
      for(int i=0;i<=last;i++){
        if(!removed.get(i)){
          output.println(i+","+markers.get(i).x+","+markers.get(i).y);
        } else{
          output.println(i+","+(-1)+","+(-1));
        }
      }
      output.flush();
      output.close();
    }

    public void exportImage(String path){
      // The image is drawn off-screen at full size with scale 1, so markers land on their stored
      // image-pixel positions whatever the window zoom.
      PGraphics G = createGraphics(I.width,I.height);
      G.beginDraw();
      G.image(I,0,0);
      for(int i=0;i<markers.size();i++){
        if(!removed.get(i)){
          markers.get(i).display(1,G);
        }
      }
      G.endDraw();
      // savePath leaves an absolute path as it is and places a relative one under the sketch
      // folder.
      G.save(savePath(path));
    }

    public void exportImage(){
      // Writes to a fixed relative file name under the sketch folder.
      exportImage("prova.png");
    }
  }

  class Marker{
    float x,y;
    int c;
    String label;
    float size;

    Marker(float x, float y, float size, int c, String label){
      this.x = x;
      this.y = y;
      this.size = size;
      this.c = c;
      this.label = label;
    }

    Marker(float x, float y, float size, int c){
      this(x,y,size,c,"");
    }

    Marker(float x, float y, float size, String label){
      // Markers built without a colour get translucent green (alpha 180).
      this(x,y,size,color(0,255,0,180),label);
    }

    Marker(float x, float y, float size){
      this(x,y,size,"");
    }

    Marker(float x, float y){
      this(x,y,10,"");
    }

    public void setSize(float s){
      size = s;
    }

    public void setColor(int c){
      this.c = c;
    }

    public void display(){
      noStroke();
      fill(c);
      ellipse(x,y,size,size);
      textSize(size);
      // The label sits one diameter up and to the left of the dot's centre.
      text(label,x-size,y-size);
    }

    public void display(float scale){
      noStroke();
      fill(c);
      ellipse(x*scale,y*scale,size*scale,size*scale);
      textSize(size*scale);
      // Position, dot size and text size all scale by the same factor, so the label keeps its
      // offset at any zoom.
      text(label,scale*x-size*scale,scale*y-size*scale);
    }

    public void display(PApplet p){
      p.noStroke();
      p.fill(c);
      p.ellipse(x,y,size,size);
      p.textSize(size);
      p.text(label,x-size,y-size);
    }

    public void display(float scale, PApplet p){
      p.noStroke();
      p.fill(c);
      p.ellipse(x*scale,y*scale,size*scale,size*scale);
      p.textSize(size*scale);
      p.text(label,scale*x-size*scale,scale*y-size*scale);
    }

    public void display(float scale, PGraphics G){
      G.noStroke();
      G.fill(c);
      G.ellipse(x*scale,y*scale,size*scale,size*scale);
      G.textSize(size*scale);
      G.text(label,scale*x-size*scale,scale*y-size*scale);
    }
  }

  public static void main(String[] passedArgs) {
    String[] appletArgs = new String[] { "ImageMarkPro" };
    if (passedArgs != null) {
      // The class name is put first so PApplet.main launches this sketch, with any extra arguments
      // passed after it.
      PApplet.main(concat(appletArgs, passedArgs));
    } else {
      PApplet.main(appletArgs);
    }
  }
}
