/*
 * Loads vector-drawn sprites from the /vi offset table and the /vd resource, draws them, and steps
 * their animation timing. loadAll must run first: it reads each sprite's start offset, then the
 * shared data (global palette, visibility masks, dependency lists), and makes one empty
 * SpriteSheet per index. acquire and release only count references; unloadUnused then reads each
 * referenced sprite's block from /vd, frees unreferenced ones, and keeps the shared AnimationState
 * table matched to the loaded sprites' dependencies. render passes a step's shape to drawCommands,
 * a byte-coded interpreter that recurses into shared shapes, translated sub-shapes and
 * matrix-transformed sub-shapes drawn by drawTransformed, each optionally mirrored about x = 0.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * Instances hold one sprite's arrays, which exist only while it is loaded; static members hold
 * what every sprite shares: the global palette, the visibility masks, the dependency lists and the
 * AnimationState table.
 */
public final class SpriteSheet extends Renderer {

   private byte[] modes;
   /**
    * indexOffsets maps a shape number to the start of its command list in drawData; subOffsets
    * maps a sub-shape number to the start of its list in data. Both point at a list's leading
    * count byte.
    */
   private int[] indexOffsets,
      subOffsets;
   /**
    * data holds the sub-shape lists reached by opcodes 0x0B and 0x0C; drawData holds the shape
    * lists used by render and by opcodes 0x0D and 0x0E.
    */
   private byte[] data,
      drawData;
   
   /**
    * Per-animation flag read by readFrame; a value of 1 means that animation's block carries
    * extraData ahead of its step bytes.
    */
   private byte[] flags;
   
   /**
    * Number of matrices in commands; drawCommands and drawTransformed declare a local of the same
    * name for a list's length.
    */
   private int commandCount;
   
   /**
    * When non-zero, replaces each command's main colour in drawCommands; second (outline) colours
    * and drawTransformed ignore it. Zero means no override, so it can't itself be forced.
    */
   public static int overrideColor = 0;

   /**
    * One shared AnimationState per index, sized to TileLayer.layerCount in loadAll. unloadUnused
    * creates an entry when a loaded sprite's dependency list names it and drops it when none does;
    * opcode 0x17 indexes this table directly.
    */
   private static AnimationState[] states;
   // operand byte count per opcode, used to skip hidden commands
   private static final byte[] opcodeSizes = //
   {  0, 4, 4, 4, 6, 6, 4, 4, 3, 6, 6, 3, 4, 1, 2, 7, 5, 5, 8, 6, 6, 6, 7, 6, -1, -1, -1 };

   // static resources...

   // per-sprite offsets into /vd
   private static int[] offsets;
   
   // vd
   private static byte[][] dependencies;
   /**
    * One instance per sprite index, built empty in readPalettes and kept; loading and unloading
    * only fill or clear its arrays.
    */
   private static SpriteSheet[] sprites;
   private static int count;
   
   /**
    * Both are built in readPalettes; setGrayscale points palette2 at one or the other without
    * copying.
    */
   private static int[] originalPalette, grayPalette;

   public static void setGrayscale(boolean grayscale) {
      // Takes effect on the next draw, because every command looks up palette2 when it runs.
      palette2 = grayscale ? grayPalette : originalPalette;
   }

   /**
    * Sets up states and reads, from /vi, where each sprite's block starts within /vd, then reads
    * the shared header at the start of /vd. Both reads share one try block, so an exception in the
    * first skips the second.
    */
   public static void loadAll() {
      states = new AnimationState[TileLayer.layerCount];
      
      DataInputStream dis;
      try { // vi
         dis = new DataInputStream(Main.openResource("/vi"));
         // The resource is buffered whole because the number of offsets is known only once its
         // length is.
         ByteArrayOutputStream out = new ByteArrayOutputStream();
         int b;
         while((b = dis.read()) != -1) {
            out.write(b);
         }
         dis.close();

         // Four bytes per big-endian int; the integer division drops any one to three trailing
         // bytes. E.g. a 40-byte /vi gives 10 offsets.
         offsets = new int[out.toByteArray().length / 4];
         dis = new DataInputStream(new ByteArrayInputStream(out.toByteArray()));        
         
         for(int i=0; i<offsets.length; i++)
            offsets[i] = dis.readInt();
            
         dis.close();
         
         // Only the shared header is read here; unloadUnused reads per-sprite blocks later, each
         // time reopening /vd and skipping to offsets[i].
         dis = new DataInputStream(Main.openResource("/vd")); // for shared resources
         readPalettes(dis);
         dis.close();
      } catch (Exception e) {
      }
   }
   
   /**
    * Global colour table for every command colour. A main colour index has 10 bits (up to 1023),
    * while second colours in opcodes 0x0F to 0x12 come from one unsigned byte and so reach only
    * the first 256 entries.
    */
   private static int[] palette2;   
      
   /**
    * Visibility bits for opcode 0x0E, one per command, lowest bit first.
    */
   private static byte[] imageData;
   /**
    * Start offsets into imageData, selected by a byte in opcode 0x0E; entries are signed shorts.
    */
   private static short[] shortTable;
   
   /**
    * Reads the shared header of /vd in a fixed order: global palette, shortTable, imageData,
    * sprite count, dependency lists. Nothing marks where a section ends, so order and widths must
    * match the resource exactly.
    */
   private static void readPalettes(DataInputStream dis) throws IOException {
      palette2 = new int[dis.readShort()];
      for(int i=0; i<palette2.length; i++) {
         palette2[i] = dis.readInt();
      }

      // originalPalette is a separate copy, so setGrayscale(false) can restore these colours after
      // palette2 has been redirected.
      originalPalette = new int[palette2.length];
      grayPalette = new int[palette2.length];
      
      for(int i=0; i<palette2.length; i++) {
         originalPalette[i] = palette2[i];
         
         // Weighted luma with integer weights 30/59/11 out of 100; alpha is kept unchanged. E.g.
         // 0xFF804020 gives (128*30 + 64*59 + 32*11) / 100 = 7968 / 100 = 79, so the entry becomes
         // 0xFF4F4F4F.
         int a = palette2[i] >>> 24,
            gray =
               ((((palette2[i] >> 16) & 0xFF) * 30) + (((palette2[i] >> 8) & 0xFF) * 59) + ((palette2[i] & 0xFF) * 11))
                  / 100;
            
         grayPalette[i] = (a << 24) | (gray << 16) | (gray << 8) | gray;
      }
      
      // shortTable, offsets into imageData
      shortTable = new short[dis.readShort()];
      for(int i=0; i<shortTable.length; i++) {
         shortTable[i] = dis.readShort();
      }
      
      // imageData, visibility bit masks
      imageData = new byte[dis.readInt()];
      GameCanvas.readFully(dis, imageData);

      // One unsigned byte, so there are at most 255 sprites.
      count = dis.readUnsignedByte();
      sprites = new SpriteSheet[count];
      dependencies = new byte[count][];
      byte len;
      
      for(int i=0; i<count; i++) {
         // The length is a signed byte, so a zero or negative value reads no list bytes and leaves
         // dependencies[i] null; lists hold at most 127 indexes.
         if((len = dis.readByte()) > 0) {
            dependencies[i] = new byte[len];
            GameCanvas.readFully(dis, dependencies[i]);
         }
      }
      
      // initialize empty sprites
      for(short i=0; i<count; i++) {
         // The index argument is not stored; each instance starts with refCount 0 and loaded
         // false.
         sprites[i] = new SpriteSheet(i);
      }
   }

   /**
    * Per-instance matrix. drawTransformed has no matrix parameter, so opcode 0x0C must load this
    * immediately before calling it.
    */
   private Transform matrix = new Transform();
   
   /**
    * Empty: instances stay placeholders until readFrame fills them.
    */
   private SpriteSheet(short spriteIndex) {
         
   }
   
   /**
    * acquire raises it and release lowers it, never below zero; unloadUnused loads a sprite whose
    * count is above zero and frees one at zero.
    */
   private byte refCount;
   /**
    * Set only as readFrame's last step, so a read that throws partway leaves it false and
    * unloadUnused retries on its next call.
    */
   private boolean loaded;
      
   /**
    * Reads one sprite's block from the stream's current position, which unloadUnused sets by
    * skipping to offsets[i]. Sections in order: sub-shape data, subOffsets, matrices,
    * per-animation bytes and steps, per-shape palette, drawData, indexOffsets, per-shape frame
    * lists. All values are big-endian, and one size mismatch misreads everything after it.
    */
   private void readFrame(DataInputStream dis) throws IOException {
      data = new byte[dis.readInt()];
      GameCanvas.readFully(dis, data);
      
      // read indices to commands
      short len = dis.readShort();
      subOffsets = new int[len];
      for(short i=0; i<len; i++) {
         subOffsets[i] = dis.readInt();
      }
      
      // read matrices, format: 6 values each
      commandCount = dis.readShort();
      // Six shorts per matrix, so matrix n starts at n*6, which is how opcode 0x0C addresses it;
      // the first two values are read as signed bytes and widened.
      commands = new short[commandCount * 6];
      int cIndex = 0;
      for(int i=0; i<commandCount; i++) {
         commands[cIndex++] = dis.readByte();
         commands[cIndex++] = dis.readByte();
         commands[cIndex++] = dis.readShort();
         commands[cIndex++] = dis.readShort();
         commands[cIndex++] = dis.readShort();
         commands[cIndex++] = dis.readShort();
      }
      
      // Per animation, tileIndex is paintAt's loop limit and maskIndex its end behaviour; per
      // step, tileData holds a shape number and maskData a tick count.
      int animCount = dis.readUnsignedByte();
      tileIndex = new byte[animCount];
      maskIndex = new byte[animCount];
      modes = new byte[animCount];
      flags = new byte[animCount];
      GameCanvas.readFully(dis, tileIndex);
      GameCanvas.readFully(dis, maskIndex);
      GameCanvas.readFully(dis, modes);
      GameCanvas.readFully(dis, flags);
      
      extraData = new byte[animCount][];
      tileData = new byte[animCount][];
      maskData = new byte[animCount][];
      
      // dataLen is the step count. When flags[i] is 1, an extraData block of two bytes per step
      // comes first in the stream, so the flag must be checked before the step bytes are read.
      for(int i=0; i<animCount; i++) {
         int dataLen = dis.readUnsignedByte();
        
         if(flags[i] == 1) {
            extraData[i] = new byte[dataLen << 1];
            GameCanvas.readFully(dis, extraData[i]);
         }

         tileData[i] = new byte[dataLen];
         maskData[i] = new byte[dataLen];

         GameCanvas.readFully(dis, tileData[i]);
         GameCanvas.readFully(dis, maskData[i]);
      }

      // read palette
      palette = new int[dis.readShort()];
      for(short i=0; i<palette.length; i++) {
         palette[i] = dis.readInt();
      }
   
      drawData = new byte[dis.readInt()];
      GameCanvas.readFully(dis, drawData);
      
      // indexOffsets
      indexOffsets = new int[dis.readShort()];
      for(short i=0; i<indexOffsets.length; i++)
         indexOffsets[i] = dis.readInt();
      
      // A flag of 1 means the shape has a frame list in the stream; any other value leaves
      // frames[i] null, which getIndex reports as 0.
      byte[] frameFlags = new byte[palette.length];
      GameCanvas.readFully(dis, frameFlags);
      
      frames = new short[palette.length][];
   
      for(int i=0; i<frames.length; i++) {
         if(frameFlags[i] == 1) {
            // The count is a signed byte, so a list holds at most 127 shorts.
            frames[i] = new short[dis.readByte()];
            for(int j=0; j<frames[i].length; j++) {
               frames[i][j] = dis.readShort();
            }
         }
      }
      
      loaded = true;
   }
   
   private byte[] extraData[];
   
   private short[] commands;
   
   /**
    * Remaps an anchor for mirrored drawing in opcode 0x17: 2 and 6 swap, 4 and 8 swap, and any
    * other value up to 8 becomes 0.
    */
   private byte[] neighborOffsets = { 0, 0, 6, 0, 8, 0, 2, 0, 4 };

   /**
    * Interprets the list at offset: one unsigned count byte, then for each command an opcode byte,
    * a colour byte and operands whose number depends on the opcode. With pairData set, one bit per
    * command from pairData[pairOffset] decides whether it draws, and hidden commands are skipped
    * using opcodeSizes. flip mirrors by negating x. Nested lists recurse with the same Graphics,
    * and every translation is undone before the next command.
    */
   private void drawCommands(Graphics g, byte[] data, int offset, byte[] pairData, int pairOffset, boolean flip) {
      int commandCount = data[offset++] & 0xFF;
      boolean useExtra = pairData != null;
      // Starts at -1 so the first increment reads bit 0 of the byte loaded below; every eighth
      // increment moves to the next mask byte.
      int bitCounter = -1;
      byte visibleBits = useExtra ? pairData[pairOffset] : 0;
      for(int i=0; i<commandCount; i++) {
         byte opcode = data[offset++];
         // The top two opcode bits become bits 8 and 9 of the palette index. E.g. opcode 0x41 with
         // colour byte 0x05 gives (0x40 << 2) | 5 = 261 and leaves opcode 0x01, a line.
         int color = palette2[((opcode & 0xC0) << 2) | (data[offset++] & 0xFF)];
         opcode &= 0x3F; // top 2 bits extend the color index
         
         g.setColor(overrideColor != 0 ? overrideColor : color);

         if(useExtra) {
            if(++bitCounter == 8) {
               bitCounter = 0;
               visibleBits = pairData[++pairOffset];
            }
            boolean visible = (visibleBits & 0x01) != 0;
            // The shift is arithmetic, but only bit 0 is read, and after eight shifts a fresh byte
            // is loaded before any copied sign bit reaches it.
            visibleBits >>= 1;
            if(!visible) {
               // The colour byte is already consumed, so only operand bytes are skipped; e.g. a
               // hidden vertical line (0x08) skips 3.
               offset += opcodeSizes[opcode];
               continue;
            }
         }
         
         switch(opcode) {
            case 0x01: // Line
               // Java evaluates arguments left to right, so the four offset++ reads take x1, y1,
               // x2, y2 in order; every multi-read call below relies on this.
               if(flip) g.drawLine(-data[offset++], data[offset++], -data[offset++], data[offset++]);
               else g.drawLine(data[offset++], data[offset++], data[offset++], data[offset++]);
               break;
      
            case 0x08: // vertical line
               {
                  // Three operands: one x shared by both ends, then y1 and y2. The last read
                  // leaves offset in place, so the next line steps past it.
                  int v = flip ? -data[offset++] : data[offset++];
                  g.drawLine(v, data[offset++], v, data[offset]);
                  offset++;
               }
               break;
               
            case 0x02: // OuterRect
               {
                  // x and y are signed bytes; width and height are unsigned, giving sizes 0 to
                  // 255.
                  int x = data[offset++];
                  byte y = data[offset++];
                  int width = data[offset++] & 0xFF; 
                  // Mirrors the span about x = 0. E.g. x = 2 with width 10 covers 2..12; flipped,
                  // x = -(2 + 5) - 5 = -12, which covers -12..-2.
                  if(flip) x = -(x + (width >> 1)) - (width >> 1);
                  
                  g.drawRect(x, y, width, data[offset++] & 0xFF);
               }
               break;
      
            case 0x03: // InnerRect
            {
               int x = data[offset++];
               byte y = data[offset++];
               int width = data[offset++] & 0xFF; 
               if(flip) x = -(x + (width >> 1)) - (width >> 1);
               
               g.fillRect(x, y, width, data[offset++] & 0xFF);
            }
               break;
            
            case 0x04: // OuterTri
               // drawOutlineBytes reads the six coordinates without moving this offset, so they
               // are skipped here.
               drawOutlineBytes(g, data, offset, flip);
               offset += 6;
               break;
   
            case 0x05: // InnerTri
               if(flip) g.fillTriangle(-data[offset++], data[offset++], -data[offset++], data[offset++], -data[offset++], data[offset++]);
               else g.fillTriangle(data[offset++], data[offset++], data[offset++], data[offset++], data[offset++], data[offset++]);
               break;
               
            case 0x06: // OuterEllipse
               {
                  int x = data[offset++];
                  byte y = data[offset++];
                  int width = data[offset++] & 0xFF; 
                  if(flip) x = -(x + (width >> 1)) - (width >> 1);
                  
                  g.drawArc(x, y, width, data[offset++] & 0xFF, 0, 360);
               }
               break;
               
            case 0x07: // InnerEllipse
               {
                  int x = data[offset++];
                  byte y = data[offset++];
                  int width = data[offset++] & 0xFF; 
                  if(flip) x = -(x + (width >> 1)) - (width >> 1);
                  
                  g.fillArc(x, y, width, data[offset++] & 0xFF, 0, 360);
               }
               break;
      
            case 0x0D: // shared shape
               // Draws a drawData shape with no visibility mask, even inside a masked list; it
               // inherits the current translation.
               drawCommands(g, drawData, indexOffsets[data[offset++] & 0xFF], null, -1, flip);
               break;
            case 0x0E: // shared shape with visibility mask
               // Two operands: the shape number, then a shortTable slot that locates that shape's
               // visibility bits in imageData.
               drawCommands(g, drawData, indexOffsets[data[offset++] & 0xFF], imageData, shortTable[data[offset++] & 0xFF], flip);
               break;
               
             case 0x0C: // transformed sub-shape
               {
                  // bHigh packs two fields: its low 7 bits pick the sub-shape and its top bit
                  // becomes bit 8 of the matrix index. E.g. bHigh 0x83 with low byte 0x10 draws
                  // sub-shape 3 through matrix 0x110 = 272, whose values start at commands[1632].
                  byte bHigh = data[offset++];
                  int tx = data[offset++];
                  byte ty = data[offset++];
                  int index = (data[offset++] & 0xFF) | ((bHigh & 0x80) << 1);
                  int commandOffset = subOffsets[bHigh & 0x7F];
                  
                  // Only the offset is mirrored here; drawTransformed mirrors the transformed
                  // points itself.
                  if(flip) tx = -tx;
                  // The sub-shape always comes from this sprite's data array, whichever array held
                  // the opcode.
                  matrix.load(commands, index * 6);
                  g.translate(tx, ty);
                  drawTransformed(g, this.data, commandOffset, flip);
                  g.translate(-tx, -ty);
               }
               break;
            case 0x0B: // translated sub-shape
               {
                  int index = data[offset++] & 0xFF;
                  int tx = data[offset++];
                  byte ty = data[offset++];
   
                  if(flip) tx = -tx;
                  
                  g.translate(tx, ty);
                  // Drawn from this sprite's data array, unmasked and untransformed.
                  drawCommands(g, this.data, subOffsets[index], null, -1, flip);
                  g.translate(-tx, -ty);
               }
               break;
            case 0x0F: // Inner filled outer simple triangle
               {
                  // One unsigned byte, so this second colour reaches only the first 256 palette
                  // entries; overrideColor does not apply to it.
                  int color2 = palette2[data[offset++] & 0xFF];
                  if(flip) g.fillTriangle(-data[offset++], data[offset++], -data[offset++], data[offset++], -data[offset++], data[offset++]);
                  else g.fillTriangle(data[offset++], data[offset++], data[offset++], data[offset++], data[offset++], data[offset++]);
                  g.setColor(color2);
                  // offset - 6 steps back to the six coordinates just read, so the outline reuses
                  // them.
                  drawOutlineBytes(g, data, offset - 6, flip);
               }
               break;
            case 0x10: // Filled ellipse with outline
               {
                  int color2 = palette2[data[offset++] & 0xFF];
                  int x = data[offset++];
                  byte y = data[offset++];
                  int width = data[offset++] & 0xFF; 
                  int height = data[offset++] & 0xFF;
                  
                  if(flip) x = -(x + (width >> 1)) - (width >> 1);
   
                  g.fillArc(x, y, width, height, 0, 360);
                  g.setColor(color2);
                  g.drawArc(x, y, width, height, 0, 360);
               }
               break;
            case 0x11: // Filled rectangle with outline
               {
                  int color2 = palette2[data[offset++] & 0xFF];
                  
                  int x = data[offset++];
                  byte y = data[offset++];
                  int width = data[offset++] & 0xFF; 
                  int height = data[offset++] & 0xFF;
                  
                  if(flip) x = -(x + (width >> 1)) - (width >> 1);
                  
                  g.fillRect(x, y, width, height);
                  g.setColor(color2);
                  g.drawRect(x, y, width, height);
               }
               break;
            case 0x12: // Filled triangle with selected edges outlined
               {
                  int color2 = palette2[data[offset++] & 0xFF];
                  // Edge bits as in drawEdgesBytes; e.g. 5 (1 + 4) outlines the two sides that
                  // meet at the first vertex.
                  byte primflag = data[offset++];
                  
                  if(flip) g.fillTriangle(-data[offset++], data[offset++], -data[offset++], data[offset++], -data[offset++], data[offset++]);
                  else g.fillTriangle(data[offset++], data[offset++], data[offset++], data[offset++], data[offset++], data[offset++]);
                  g.setColor(color2);
                  
                  drawEdgesBytes(g, data, offset - 6, primflag, flip);
               }
               break;
            case 0x17: // Linked animation reference
               {
                  // Operands: x, y, a state index, two bytes for setFrameSub, and an anchor. The
                  // state index is a signed byte into states.
                  int v = flip ? -data[offset++] : data[offset++];
                  byte y = data[offset++];
                  
                  int index = data[offset++];
                  AnimationState state = states[index];

                  state.setFrameSub(data[offset++], data[offset++]);
                  // When flipped, the inner assignment stores the raw anchor, which
                  // neighborOffsets then replaces with its mirror; e.g. raw 2 ends as 6.
                  // Unflipped, the raw byte is stored.
                  state.anchor = flip ? neighborOffsets[state.anchor = data[offset++]] : data[offset++];
                  
                  state.paint(g, v, y);
               }
               break;
         }
      }
   }

   // draws a sub-shape through the loaded matrix
   private void drawTransformed(Graphics g, byte[] data, int offset, boolean flip) {
      // Like drawCommands, but each point goes through the matrix loaded by opcode 0x0C, with no
      // visibility mask and no overrideColor. Lists drawn here must hold only the opcodes handled
      // below, since an unmatched opcode consumes no operands.
      int commandCount = data[offset++] & 0xFF;
      // Sizes scale by |scale| / 2048: width * |scaleX| >> 11. E.g. width 40 at scaleX 1024 gives
      // 40 * 1024 >> 11 = 20.
      int scaleX = Math.abs(matrix.scaleX);
      int scaleY = Math.abs(matrix.scaleY);
      for(int i=0; i<commandCount; i++) {
         byte opcode = data[offset++];
         int color = palette2[((opcode & 0xC0) << 2) | (data[offset++] & 0xFF)];
         opcode &= 0x3F;
         
         g.setColor(color);
         
         switch(opcode) {
            case 0x01: // Line
               {
                  int[] line = matrix.transformLine(data, offset);
                  offset += 4;
                  if(flip) g.drawLine(-line[0], line[1], -line[2], line[3]);
                  else g.drawLine(line[0], line[1], line[2], line[3]);
               }
               break;
            case 0x02: // OuterRect
               {
                  // transformPoint returns the new x; the code reads the matching y with getY
                  // straight after, before any other point is transformed.
                  int x = matrix.transformPoint(data[offset++], data[offset++]);
                  int y = matrix.getY();
                  int width = (data[offset++] & 0xFF) * scaleX >> 11;
                  int height = (data[offset++] & 0xFF) * scaleY >> 11;
                  if(flip) g.drawRect(-(x + (width >> 1)) - (width >> 1), y, width, height);
                  else g.drawRect(x, y, width, height);
               }
               break;
            case 0x03: // InnerRect
               {
                  int x = matrix.transformPoint(data[offset++], data[offset++]);
                  int y = matrix.getY();
                  int width = (data[offset++] & 0xFF) * scaleX >> 11;
                  int height = (data[offset++] & 0xFF) * scaleY >> 11;
                  if(flip) g.fillRect(-(x + (width >> 1)) - (width >> 1), y, width, height);
                  else g.fillRect(x, y, width, height);
               }
               break;
            case 0x04: // OuterTri
               drawOutlineInts(g, matrix.transformTriangle(data, offset), 0, flip);
               offset += 6;
               break;
            case 0x05: // InnerTri
               {
                  int[] tri = matrix.transformTriangle(data, offset);
                  offset += 6;
                  if(flip) g.fillTriangle(-tri[0], tri[1], -tri[2], tri[3], -tri[4], tri[5]);
                  else g.fillTriangle(tri[0], tri[1], tri[2], tri[3], tri[4], tri[5]);
               }
               break;
            case 0x06: // OuterEllipse
               {
                  int x = matrix.transformPoint(data[offset++], data[offset++]);
                  int y = matrix.getY();
                  int width = (data[offset++] & 0xFF) * scaleX >> 11;
                  int height = (data[offset++] & 0xFF) * scaleY >> 11;
                  if(flip) g.drawArc(-(x + (width >> 1)) - (width >> 1), y, width, height, 0, 360);
                  else g.drawArc(x, y, width, height, 0, 360);
               }
               break;
            case 0x07: // InnerEllipse
               {
                  int x = matrix.transformPoint(data[offset++], data[offset++]);
                  int y = matrix.getY();
                  int width = (data[offset++] & 0xFF) * scaleX >> 11;
                  int height = (data[offset++] & 0xFF) * scaleY >> 11;
                  if(flip) g.fillArc(-(x + (width >> 1)) - (width >> 1), y, width, height, 0, 360);
                  else g.fillArc(x, y, width, height, 0, 360);
               }
               break;
            case 0x08: // vertical line
               {
                  // Both ends share the source x but are transformed separately, since the matrix
                  // can move them apart. getY is read after the first point and again after the
                  // second, so the call order matters; all three bytes are skipped afterwards.
                  int x = matrix.transformPoint(data[offset], data[offset + 1]);
                  int y = matrix.getY();
                  int x2 = matrix.transformPoint(data[offset], data[offset + 2]);
                  offset += 3;
                  if(flip) g.drawLine(-x, y, -x2, matrix.getY());
                  else g.drawLine(x, y, x2, matrix.getY());
               }
               break;
            case 0x0F: // Inner filled outer simple triangle
               {
                  int color2 = palette2[data[offset++] & 0xFF];
                  int[] tri = matrix.transformTriangle(data, offset);
                  offset += 6;
                  if(flip) g.fillTriangle(-tri[0], tri[1], -tri[2], tri[3], -tri[4], tri[5]);
                  else g.fillTriangle(tri[0], tri[1], tri[2], tri[3], tri[4], tri[5]);
                  g.setColor(color2);
                  drawOutlineInts(g, tri, 0, flip);
               }
               break;
            case 0x10: // Filled ellipse with outline
               {
                  int color2 = palette2[data[offset++] & 0xFF];
                  int x = matrix.transformPoint(data[offset++], data[offset++]);
                  int y = matrix.getY();
                  int width = (data[offset++] & 0xFF) * scaleX >> 11;
                  int height = (data[offset++] & 0xFF) * scaleY >> 11;
                  if(flip) x = -(x + (width >> 1)) - (width >> 1);
                  g.fillArc(x, y, width, height, 0, 360);
                  g.setColor(color2);
                  g.drawArc(x, y, width, height, 0, 360);
               }
               break;
            case 0x11: // Filled rectangle with outline
               {
                  int color2 = palette2[data[offset++] & 0xFF];
                  int x = matrix.transformPoint(data[offset++], data[offset++]);
                  int y = matrix.getY();
                  int width = (data[offset++] & 0xFF) * scaleX >> 11;
                  int height = (data[offset++] & 0xFF) * scaleY >> 11;
                  if(flip) x = -(x + (width >> 1)) - (width >> 1);
                  g.fillRect(x, y, width, height);
                  g.setColor(color2);
                  g.drawRect(x, y, width, height);
               }
               break;
            case 0x12: // Filled triangle with selected edges outlined
               {
                  int color2 = palette2[data[offset++] & 0xFF];
                  byte primflag = data[offset++];
                  int[] tri = matrix.transformTriangle(data, offset);
                  offset += 6;
                  if(flip) g.fillTriangle(-tri[0], tri[1], -tri[2], tri[3], -tri[4], tri[5]);
                  else g.fillTriangle(tri[0], tri[1], tri[2], tri[3], tri[4], tri[5]);
                  g.setColor(color2);
                  drawEdgesInts(g, tri, primflag, flip);
               }
               break;
            case 0x17: // Linked animation reference
               {
                  int x = matrix.transformPoint(data[offset++], data[offset++]);
                  int y = matrix.getY();
                  // Only x is mirrored here; the anchor remap below matches drawCommands.
                  if(flip) x = -x;
                  
                  AnimationState state = states[data[offset++]];
                  state.setFrameSub(data[offset++], data[offset++]);
                  state.anchor = flip ? neighborOffsets[state.anchor = data[offset++]] : data[offset++];
                  state.paint(g, x, y);
               }
               break;
         }
      }
   }
   
   /**
    * Only counts the reference; the sprite's arrays are filled at the next unloadUnused, so it
    * can't be drawn before then.
    */
   public static SpriteSheet acquire(int sprite) {
      sprites[sprite].refCount++;
      return sprites[sprite];
   }

   // steps the frame timer, handling the end of an animation
   public final void paintAt(AnimationState state, int animation, int frame) {
      // stateA counts ticks within a step, and maskData gives each step's length. When a step
      // expires, any step but the last advances subFrame; after the last, stateB counts a finished
      // pass and tileIndex gives the pass limit, with 0 meaning endless.
      if(++state.stateA >= maskData[animation][frame]) {
         state.stateA = 0;
         if(frame < tileData[animation].length - 1) {
            state.subFrame++;
            return;
         }
         state.stateB++;
         byte loopLimit;
         if((loopLimit = tileIndex[animation]) == 0 || loopLimit > state.stateB) {
            state.subFrame = 0;
            return;
         }
         // Reached only with a non-zero limit no greater than stateB, so this holds only when the
         // two are equal. E.g. a limit of 2 restarts after the first pass and stops after the
         // second.
         if(loopLimit >= state.stateB) {
            state.active = false;
            int endMode;
            // The low two bits of maskIndex pick the end: 0 and 1 just stop, 2 hides the state, 3
            // shows the frame held in the upper six bits. E.g. 0x1B gives mode 3 and frame 6.
            if((endMode = maskIndex[animation] & 3) != 1) {
               if(endMode == 2) {
                  state.visible = false;
                  return;
               }
               if(endMode == 3) {
                  state.showFrame((maskIndex[animation] & 0xFF) >> 2);
               }
            }
         }
      }
   }
      
   /**
    * Draws the shape named by the step's tileData byte from drawData, with its origin at (x, y),
    * mirrored only when flags is exactly 4. The translation is undone afterwards, leaving the
    * caller's origin unchanged.
    */
   public final void render(Graphics g, int x, int y, int animation, int step, int flags, int variant, int offsetBase, int unused) {
      g.translate(x, y);
      drawCommands(g, drawData, indexOffsets[tileData[animation][step] & 0xFF], null, -1, flags == 4);
      g.translate(-x, -y);
   }
   
   /**
    * Matches loaded data to reference counts: frees the arrays of unreferenced loaded sprites and
    * reads referenced unloaded ones. It then rebuilds the set of AnimationStates named by loaded
    * sprites' dependency lists, releasing any no longer named, and calls TileLayer.refresh if a
    * state was created or dropped.
    */
   public static void unloadUnused() {
      boolean animChanged = false;
      
      for(int i=0; i<count; i++) {
         // Clearing loaded makes a later acquire lead to a fresh read from /vd.
         if(sprites[i].refCount == 0 && sprites[i].loaded) {
            sprites[i].drawData = null;
            sprites[i].data = null;
         
            sprites[i].modes = null;
            sprites[i].flags = null;
            sprites[i].maskIndex = null;
            sprites[i].tileIndex = null;
            
            sprites[i].palette = null;
            sprites[i].indexOffsets = null;
            sprites[i].subOffsets = null;
            sprites[i].extraData = null;
            sprites[i].maskData = null;
            sprites[i].tileData = null;
            
            sprites[i].loaded = false;
         } else if(sprites[i].refCount > 0 && !sprites[i].loaded) {            
            try {
               // Each load reopens /vd and skips from its start, because offsets[i] are absolute
               // positions in the resource.
               DataInputStream dis = new DataInputStream(Main.openResource("/vd"));
               GameCanvas.skipBytes(dis, offsets[i]);
               sprites[i].readFrame(dis);   
               dis.close();
               
               if(dependencies[i] != null) {
                  for(int j=0; j<dependencies[i].length; j++) {
                     // A state is created once per index and shared by every sprite that lists it.
                     if(states[dependencies[i][j]] == null) {
                        states[dependencies[i][j]] = new AnimationState(dependencies[i][j]);
                        animChanged = true;
                     }
                  }
               }
            } catch (IOException ioe) {
            }
         }
      }

      // drop animation references
      byte[] referenceCount = new byte[states.length]; 
      // referenceCount serves as a set: 1 marks an index named by some loaded sprite, however many
      // sprites name it.
      for(int i=0; i<count; i++) {
         if(sprites[i].loaded && dependencies[i] != null) {
            for(int j=0; j<dependencies[i].length; j++) {
               referenceCount[dependencies[i][j]] = 1;
            }
         }
      }
      
      for(int i=0; i<referenceCount.length; i++) {
         // A sprite that is referenced but failed to load marks nothing, so its states are dropped
         // until it loads.
         if(referenceCount[i] == 0 && states[i] != null) {
            states[i].release();
            states[i] = null;
            animChanged = true;
         }
      }
      
      if(animChanged) {         
         TileLayer.refresh();
      }
   }

   /**
    * Draws a triangle's three sides from six signed bytes at offset; offset is a local copy, so
    * callers advance their own position.
    */
   private static void drawOutlineBytes(Graphics g, byte[] data, int offset, boolean flip) {
      int x1 = data[offset++], y1 = data[offset++], x2 = data[offset++], y2 = data[offset++], x3 = data[offset++], y3 = data[offset];
      if(flip) {
         g.drawLine(-x1, y1, -x2, y2);
         g.drawLine(-x1, y1, -x3, y3);
         g.drawLine(-x3, y3, -x2, y2);
      } else {
         g.drawLine(x1, y1, x2, y2);
         g.drawLine(x1, y1, x3, y3);
         g.drawLine(x3, y3, x2, y2);
      }
   }

   /**
    * Draws the same outline from transformed ints, always read from indexes 0 to 5.
    */
   private static void drawOutlineInts(Graphics g, int[] data, int offset, boolean flip) {
      int x1 = data[0], y1 = data[1], x2 = data[2], y2 = data[3], x3 = data[4], y3 = data[5];
      if(flip) {
         g.drawLine(-x1, y1, -x2, y2);
         g.drawLine(-x1, y1, -x3, y3);
         g.drawLine(-x3, y3, -x2, y2);
      } else {
         g.drawLine(x1, y1, x2, y2);
         g.drawLine(x1, y1, x3, y3);
         g.drawLine(x3, y3, x2, y2);
      }
   }

   // edge bits: 1 = first-second, 4 = first-third, 2 = third-second
   private static void drawEdgesBytes(Graphics g, byte[] data, int offset, byte edges, boolean flip) {
      // Draws only the sides whose bits are set in edges; mirroring negates each x.
      int x1 = data[offset++], y1 = data[offset++], x2 = data[offset++], y2 = data[offset++], x3 = data[offset++], y3 = data[offset];
      if(flip) {
         if((edges & 1) != 0) g.drawLine(-x1, y1, -x2, y2);
         if((edges & 4) != 0) g.drawLine(-x1, y1, -x3, y3);
         if((edges & 2) != 0) g.drawLine(-x3, y3, -x2, y2);
      } else {
         if((edges & 1) != 0) g.drawLine(x1, y1, x2, y2);
         if((edges & 4) != 0) g.drawLine(x1, y1, x3, y3);
         if((edges & 2) != 0) g.drawLine(x3, y3, x2, y2);
      }
   }

   /**
    * Same edge bits as drawEdgesBytes, applied to transformed int coordinates at indexes 0 to 5.
    */
   private static void drawEdgesInts(Graphics g, int[] data, byte edges, boolean flip) {
      int x1 = data[0], y1 = data[1], x2 = data[2], y2 = data[3], x3 = data[4], y3 = data[5];
      if(flip) {
         if((edges & 1) != 0) g.drawLine(-x1, y1, -x2, y2);
         if((edges & 4) != 0) g.drawLine(-x1, y1, -x3, y3);
         if((edges & 2) != 0) g.drawLine(-x3, y3, -x2, y2);
      } else {
         if((edges & 1) != 0) g.drawLine(x1, y1, x2, y2);
         if((edges & 4) != 0) g.drawLine(x1, y1, x3, y3);
         if((edges & 2) != 0) g.drawLine(x3, y3, x2, y2);
      }
   }

   public final void release(byte frame, byte variant) {
      // Floors the count at zero; the arrays are freed only by the next unloadUnused.
      if(refCount > 0)
         refCount--;
   }

   /**
    * Looks up the shape number of step row in animation layer and returns its frame-list length,
    * or 0 when readFrame gave that shape no list.
    */
   public final int getIndex(int layer, int row) {
      int tileIndex = tileData[layer][row] & 0xFF;
      if(frames[tileIndex] == null)
         return 0;
      return frames[tileIndex].length;
   }

   /**
    * Same shape lookup; the shape must have a list and col must be below getIndex for the same
    * step.
    */
   public final short getTile(int layer, int row, int col) {
      int tileIndex = tileData[layer][row] & 0xFF;
      return frames[tileIndex][col];
   }
   
   /**
    * Returns this sprite's palette entry for the step's shape, the same index used for frames and
    * indexOffsets.
    */
   public final int getPixel(int layer, int row) {
      return palette[tileData[layer][row] & 0xFF];
   }
}
