/*
 * Runs a string-rewriting puzzle applet. The player places tiles on a 6x6 grid, and a token
 * carrying each test string walks from the start tile along the tiles' arrows, changing the string
 * at each tile, until it leaves the grid. start launches a thread whose run method keeps all game
 * state in locals and loops: it advances the game in fixed 10 ms steps, then redraws everything
 * into an off-screen image and copies that to the applet. handleEvent, on the AWT event thread,
 * only records the mouse position and one-shot release and drag flags in fields, and each step
 * reads and clears them while holding the same lock. A test passes when the string leaves through
 * the expected edge (top for green, bottom for red) and matches the expected text or 'any'.
 */
import java.applet.Applet;
import java.awt.Color;
import java.awt.Event;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

/**
 * The applet is its own Runnable: the game thread runs run() while the event thread calls
 * handleEvent, and the two share only the mouse fields.
 */
public class L extends Applet implements Runnable{

	/**
	 * Each call starts a new game thread; its loop in run ends once the applet is no longer
	 * active.
	 */
	public void start() { 
		new Thread(this).start();
	}
	
	/**
	 * Written by handleEvent and read by the game steps under the applet's lock; mouseUp and
	 * mouseDrag are one-shot flags that a step clears once it has acted on them, and mouseDown
	 * only serves to raise mouseDrag once per press.
	 */
	private int mouseX,mouseY,mouseUp,mouseDown,mouseDrag;

	public void run() {
		// Back buffer: each frame is drawn here in full and then copied to the screen in a single
		// drawImage call.
		BufferedImage buffer= new BufferedImage(640,600,BufferedImage.TYPE_INT_RGB);
		Graphics2D bg = buffer.createGraphics();
		Graphics screen = getGraphics();
		long lastTime = System.nanoTime();
		
		// Starting the accumulator at one full step makes the first frame run a step, which loads
		// level 0 (see the -1 marker below) before anything is drawn.
		long lag = 10*1000000;
		
		Color panel = new Color(230,230,230);
		
		// The index is the tile id, so help[id] names and describes tile id; entry 0 describes the
		// start tile, whose grid value 100 is mapped to 0 when hovered, and the text before ':' is
		// used as the tile label.
		String[] help = {"Start: String starts here",//0
						 "Copy: Adds a copy of the first letter to the end",//1
						 "Delete: Deletes the first letter",//2
						 "Change: Only change the direction",//3
						 "Rotate: Moves the first letter to the end",//4
						 "Add: Adds a '*' in the front",//5
						 "Comp: Only checks if the first two letters are equal. Exit green when equal else exit red",//6
						 "Comp2: Like Comp +delete the 1.letter",//7
						 };
		
		// per level: the usable tiles, then "input;expected output" with the expected exit colour (g or r) appended
		String[][] levels = {
				             {"1,2","abc;bcag","ab;bag","a;ag"},
				             {"1,2,4","avaj;javag","ameg;gameg","kay4;4kayg"},
				             {"2,3,6","aapo;apog","kein;einr","zz;zg"},
				             {"2,3,6,7","hhhhhhalle;alleg","ffffff;g","1111337;337g"},

				             {"1,2,3,4,6,7","abc;aabbccg","forum;ffoorruummg","r;rrg"},

				             {"3,4,5,6",";anyg","java;anyr","rocks;anyr"},

				             {"1,2,3,4,6,7","aaa;anyg","apo;anyr","a;anyg",";anyr","aapaa;anyr","mmmmmm;anyg"},

				             {"1,2,3,4,5,6,7",";g","abc;abcr","a;ar","zzz;zzzr"},

				             {"1,2,3,4,5,6,7",";g","bbbaba;abag","apo;apog","jhhhavjjjjakk4k;java4kg"},
				            };
		
		// Example: in the first level only Copy and Delete are offered, and "abc;bcag" asks for
		// "bca" through the green exit; Copy then Delete gives abc -> abca -> bca.
		int levelid = 0;
		
		// Index of the test string the token is carrying through the current run.
		int wichstring =0;
		
		
		// cx, cy are the token's pixel position (the centre of cell column c is c*80+100); xmove,
		// ymove are its pixels per step, 0 or ±2; up selects the exit-direction rows (0 or 6) and
		// is reused as a vertical offset when drawing.
		int cx =0,cy=0,xmove=0, ymove=0,up=0;
		
		// tile being dragged, its two exit directions and the grid cell it was taken from
		int dragTile = -1, dragDir = 0, dragDir2 = 0, fromX = -1, fromY = 0;
		
		// rows 0-5: tiles, rows 6-11: exit direction, rows 12-17: second exit direction of the compare tiles
		int[][] editpad = new int[6*3][6];
		
		// A negative value in this cell is the signal for the next step to load levels[levelid]
		// and clear the board.
		editpad[0][0] = -1;
		
		// Per test: [0] the working string changed during a run, [1] the input shown in the list,
		// [2] the expected output with its colour letter.
		String[][] string = new String[1][3];
		
		// Tile ids offered in the palette, as strings; replaced when a level loads.
		String[] list = {"2"};
		
		String last ="";
		
		// True while the result box is shown; the run stays paused until the next click.
		boolean button = false;
		
		boolean running =false,solved = false;
		
		// Index into help for the text in the top bar, or -1 for none; recomputed from the hover
		// position on every edit step.
		int helpIndex = -1;
		
		// Milliseconds the token still pauses on a tile; counted down by 10 per step.
		int wait = 0;
		//gamelop
		while(true){
			//loop
			long now = System.nanoTime();
			
			lag += now-lastTime;
			
			// Fixed 10 ms steps: after a 35 ms frame, three steps run and 5 ms is carried into the
			// next frame.
			while(lag>= 10*1000000){
				lag-= 10*1000000;
				// A step holds the applet's lock, as handleEvent does, so a click that comes in
				// during the step is not cleared unseen at its end.
				synchronized(this){
				// Loads the level: runs on the first step and after every level change.
				if(editpad[0][0] <0){
					
					// Level numbers wrap: going back from 0 gives the last level, going forward
					// from the last gives 0.
					if(levelid <0){levelid=levels.length-1;}
					if(levelid >= levels.length){levelid = 0;}
					
					// A fresh array clears every tile and direction, the -1 marker included.
					editpad = new int[6*3][6];

					// The start tile sits at row 3, column 3 with its exit pointing up (direction
					// 0).
					editpad[3][3] = 100;
					editpad[9][3] = 0;
					
					wichstring =0;
					running =false;
					// No cell counts as the source of a drag, so none is hidden when drawing.
					fromY = -1;
					fromX = -1;
					list =levels[levelid][0].split(",");
					// One row per "input;output" entry after the tile list.
					string = new String[levels[levelid].length-1][3];
					
					for(int i = 0;i<string.length;i++){
						string[i][0]=string[i][1] = levels[levelid][i+1].split(";")[0];
						string[i][2] = levels[levelid][i+1].split(";")[1];
					}
					
					solved = false;
				}
				
				if(running){
					// The grid cell under the token centre: cx = 340 gives (340-60)/80 = 3.
					int x = (cx-60)/80;
					int y = (cy-60)/80;
					boolean stop = false;
					
					// While the result box is shown, only a click acts: it returns to editing
					// after a failure, moves to the next string, or after the last string moves to
					// the next level.
					if(button){
						if(mouseUp>0){
							// A failed run returns to editing with the board kept.
							if(solved==false){running = false;}
							else if(wichstring+1>=string.length){
								levelid ++;
								editpad[0][0] = -1;
							}
							else{wichstring ++;}
							button = false;
							// Puts the token back on the centre of the start tile, e.g. 3*80+100 =
							// 340 for row 3 or column 3.
							for(int row = 0;row<6;row++){for(int column = 0;column<6;column++){if(editpad[row][column]==100){cx =column*80+100;cy=row*80+100;}}}
							// The token pauses 200 ms on the start tile before it moves off.
							wait = 200;
							solved = false;
						}
					}else if(mouseX >= 550 &&mouseX <550+85&&mouseY >= 0+60&&mouseY <0+60+50&&mouseUp >0){
						stop = true;
					}else if(wait >0){
						wait-=10;

						if(x>=0&&x<6&&y>=0&&y<6){
							// The tile acts exactly once per visit, when the countdown passes 100,
							// i.e. 10 steps into the 200 ms pause; the start tile and Change leave
							// the string as it is and only choose the exit.
							if(editpad[y][x]!= 0&&wait==100){
								
								boolean greenExit = true;
								
								// Copy: "abc" becomes "abca"; an empty string is left as it is.
								if(editpad[y][x]==1&&string[wichstring][0].length()>0){string[wichstring][0] += string[wichstring][0].substring(0, 1);
								}
								
								if(editpad[y][x]==2&&string[wichstring][0].length()>0){string[wichstring][0] = string[wichstring][0].substring(1);}
								
								// Rotate: "abc" becomes "bca".
								if(editpad[y][x]==4&&string[wichstring][0].length()>0){string[wichstring][0] = string[wichstring][0].substring(1)+string[wichstring][0].substring(0, 1);}
								
								// Add works on an empty string too, giving "*".
								if(editpad[y][x]==5){string[wichstring][0] =  "*"+string[wichstring][0];}
								
								// Compare: a string shorter than two letters exits red; "aab"
								// exits green and "ab" exits red.
								if(editpad[y][x]==6||editpad[y][x]==7){
									greenExit =false;
									if(string[wichstring][0].length()>1){
										greenExit = true;
										if(!string[wichstring][0].subSequence(0, 1).equals(string[wichstring][0].subSequence(1, 2)))
										{greenExit = false;}
											
									}
									// Comp2 drops the first letter after the comparison, whichever
									// exit is then taken.
									if(editpad[y][x]==7&&string[wichstring][0].length()>0){string[wichstring][0] = string[wichstring][0].substring(1);}
									
								}
								
								
								up=0;
								
								// A failed comparison takes its direction from the second set of
								// rows, 12-17.
								if(greenExit==false){up=6;}
								
								ymove =0;xmove = 0;
								
								// Direction to velocity: 0 up, 1 right, 2 down, 3 left, at 2 px
								// per step, so crossing an 80 px cell takes 40 steps (400 ms).
								if(editpad[y+6+up][x]==0){ymove=-2;}
								else if(editpad[y+6+up][x]==1){xmove=2;}
								else if(editpad[y+6+up][x]==2){ymove=2;}
								else if(editpad[y+6+up][x]==3){xmove=-2;}
								
							}
						}
					
					}else{
						
						// Moves only while the token's cell lies inside the grid.
						if(x>=0&&x<6&&y>=0&&y<6){
							cx+=xmove;
							cy+=ymove;
							
							// The token stops only on the centre of a cell that holds a tile;
							// empty cells are crossed in the same direction.
							if((cx-100)%80==0&&(cy-100)%80==0&&editpad[y][x]!= 0)
							{
								wait =2*100;
							}
						}
						
						// Leaving through a side shows the result box, but a side exit never
						// solves a test.
						if(cx<=60||cx>=540){
							button = true;
						}
						
						
						// The top edge is the green exit.
						if(cy<=60)
						{
							button = true;
							// The last character of the expected text is the exit colour, and the
							// rest is the expected string; "any" accepts every string, so
							// "aaa;anyg" is solved by any green exit.
							if(string[wichstring][2].substring(string[wichstring][2].length()-1).equals("g"))
							{
								if(string[wichstring][2].substring(0,string[wichstring][2].length()-1).equals("any")||
								   string[wichstring][0].equals(string[wichstring][2].substring(0,string[wichstring][2].length()-1)))
								{solved = true;}
							}
						}
						
						// The bottom edge is the red exit, checked the same way.
						if(cy>=540)
						{
							button = true;
							if(string[wichstring][2].substring(string[wichstring][2].length()-1).equals("r"))
							{
								if(string[wichstring][2].substring(0,string[wichstring][2].length()-1).equals("any")||
								   string[wichstring][0].equals(string[wichstring][2].substring(0,string[wichstring][2].length()-1)))
								{solved = true;}
							}
						}
						
					}
					// Stopping keeps the board and puts the token back on the start tile.
					if(stop){
						//run stop	
						wichstring =0;
						running = false;
						for(int row = 0;row<6;row++){for(int column = 0;column<6;column++){if(editpad[row][column]==100){cx =column*80+100;cy=row*80+100;}}}
						
					}
					// Every click and drag made during a run, the ones on Stop and the result box
					// included, is used up here, so none acts once the run ends.
					mouseUp =0;
					mouseDrag =0;
				}
				if(running==false){
					// Previous-level button (550,120, 40x30); the next one is the same size at x
					// 595.
					if(mouseX >= 550 &&mouseX <550+40&&mouseY >= 0+120&&mouseY <0+120+30&&mouseUp >0){
						levelid --;
						editpad[0][0] = -1;
						// Adds one more step to this frame, so the reset at the top of the next
						// step loads the new level before this frame is drawn.
						lag+=10*1000000;
						}
					if(mouseX >= 595 &&mouseX <595+40&&mouseY >= 0+120&&mouseY <0+120+30&&mouseUp >0){
						levelid ++;
						editpad[0][0] = -1;
						lag+=10*1000000;
						}
				
					// Start: begins the run with the first test string.
					if(mouseX >= 550 &&mouseX <550+85&&mouseY >= 0+60&&mouseY <0+60+50&&mouseUp >0){
						running = true;
						wichstring =0;
						// Cleared here so the same click is not also read as a grid click or drop
						// later in this step.
						mouseUp =0;
						wait = 200;
						for(int row = 0;row<6;row++){for(int column = 0;column<6;column++){if(editpad[row][column]==100){cx =column*80+100;cy=row*80+100;}}}
						// Copies the tests from the level again, since a previous run has changed
						// the working strings.
						string = new String[levels[levelid].length-1][3];
						for(int i = 0;i<string.length;i++){
							string[i][0]=string[i][1]= levels[levelid][i+1].split(";")[0];
							string[i][2] = levels[levelid][i+1].split(";")[1];
						}
							
						
					}
					
					
					//edit
					helpIndex = -1;
					// Palette entries are 50 px tall from y 60: mouseY = 125 gives (125-60)/50 =
					// 1, i.e. list[1].
					if(mouseX>=0&&mouseX <0+50&&mouseY >=0+60&&mouseY <0+60+50*list.length){
						helpIndex = Integer.valueOf(list[(mouseY-60)/50]);
					}
					
					//grid
					int x = (mouseX-60)/80;
					int y = (mouseY-60)/80;
					// Hovering a grid tile shows its help; the start tile (100) shows entry 0, and
					// an empty cell shows nothing.
					if(mouseX>=0+60&&mouseX <0+6*80+60&&mouseY >=0+60&&mouseY <0+6*80+60){
					if(x<6&&y<6){
						helpIndex = editpad[y][x];
						if(editpad[y][x]==100){helpIndex =0;}
						if(editpad[y][x]==0){helpIndex =-1;}
					}}
					
					// mouseDrag is raised only on the first drag event of a press, so a pick-up
					// happens once per press.
					if(mouseDrag >0){
					if(mouseX>=0&&mouseX <0+50&&mouseY >=0+60&&mouseY <0+60+50*list.length){
						// A tile taken from the palette starts with its exit up and its second
						// exit down.
						dragTile = Integer.valueOf(list[(mouseY-60)/50]);
						
						dragDir = 0;
						dragDir2 = -1;
						if(dragTile>=6||dragTile<=7){dragDir2 = 2;}
						
					}
					else{
					if(mouseX>=0+60&&mouseX <0+6*80+60&&mouseY >=0+60&&mouseY <0+6*80+60){
						// Any placed tile, the start tile included, can be picked up; its cell is
						// kept so that a drop can empty it and so that drawing skips it meanwhile.
						if(editpad[y][x]>0){
							fromX = x;
							fromY = y;
							dragTile = editpad[y][x];
							dragDir = editpad[y+6][x];
							dragDir2 = editpad[y+6+6][x];
						}
						}
					}
				}

					// A release either turns an arrow (no tile dragged) or ends a drag.
					if(mouseUp>0){
						//grid
						if(mouseX>=0+60&&mouseX <0+6*80+60&&mouseY >=0+60&&mouseY <0+6*80+60){
							// Each arrow has a click region by its head, e.g. for cell (0,0) the
							// up region is x 86..114, y 61..94; a click there turns an arrow
							// pointing that way a quarter turn clockwise.
							if(dragTile<0)
							{
								boolean turned =false;
								// clicking an arrow turns it clockwise: 0 up, 1 right, 2 down, 3 left
								if(x*80+85<mouseX&&x*80+115>mouseX&&y*80+60<mouseY&&y*80+95>mouseY){
									// The main arrow is tried first, then the second arrow of
									// compare tiles (ids 6..99); turned stops a click in an
									// overlap, such as x 106..114, y 86..94 in cell (0,0), from
									// turning up to right and then right to down.
									if(turned==false){if(editpad[y+6][x]==0){editpad[y+6][x] = 1;turned =true;}}
									if(turned==false){if(editpad[y+6+6][x]==0){if(editpad[y][x]>=6&&editpad[y][x]<100){editpad[y+6+6][x] = 1;turned =true;}}}
								}
								if(turned==false&&x*80+85<mouseX&&x*80+115>mouseX&&y*80+105<mouseY&&y*80+150>mouseY){
									if(editpad[y+6][x]==2){editpad[y+6][x] = 3;turned =true;}
									if(turned==false){if(editpad[y+6+6][x]==2){if(editpad[y][x]>=6&&editpad[y][x]<100){editpad[y+6+6][x] = 3;turned =true;}}}
								}
								if(turned==false&&x*80+60<mouseX&&x*80+95>mouseX&&y*80+85<mouseY&&y*80+120>mouseY){
									if(editpad[y+6][x]==3){editpad[y+6][x] = 0;turned =true;}
									if(turned==false){if(editpad[y+6+6][x]==3){if(editpad[y][x]>=6&&editpad[y][x]<100){editpad[y+6+6][x] = 0;turned =true;}}}
								}
								if(turned==false&&x*80+105<mouseX&&x*80+140>mouseX&&y*80+85<mouseY&&y*80+120>mouseY){
									if(editpad[y+6][x]==1){editpad[y+6][x] = 2;turned =true;}
									if(turned==false){if(editpad[y+6+6][x]==1){if(editpad[y][x]>=6&&editpad[y][x]<100){editpad[y+6+6][x] = 2;turned=true;}}}
								}
								
							}
							if(dragTile>=0){
								// Only an empty cell takes the tile; a drop on an occupied cell
								// just ends the drag and leaves the tile where it was.
								if(editpad[y][x]==0)
								{
									// Moving a grid tile empties its old cell.
									if(fromX>=0){editpad[fromY][fromX]= 0;}
									editpad[y][x] = dragTile;
									editpad[y+6][x] = dragDir;
									editpad[y+6+6][x] = dragDir2;
									
								}
								dragTile =-1;
								fromX = -1;
							}
						}else{
							// Dropping outside the grid removes a grid tile, except the start
							// tile; a palette drag just ends.
							if(dragTile >= 0&&fromX>=0){if(editpad[fromY][fromX]<100){editpad[fromY][fromX] = 0;}}
							dragTile=-1;
							fromX = -1;
							}
						mouseUp =0;
					}
					
					
					// Cleared on every edit step, so a drag that started no pick-up is not used
					// later.
					mouseDrag =0;
				
			
				}
				}
			}
				
			
			//rendering
			lastTime  = now;
			// The whole frame is redrawn from the state on every pass.
			bg.setColor(Color.WHITE);
			bg.fillRect(0,0, 640, 600);
			
			//toplist
			bg.setColor(panel);
			
			// Top bar holding the title and the help text, then the Start/Stop and level buttons.
			bg.fillRect(0, 0+5, 640-5, 50);
			bg.fillRect(0+550, 0+60, 85, 50);
			
			bg.fillRect(0+550, 0+120, 40, 30);
			bg.fillRect(0+595, 0+120, 40, 30);
			

			// The test list box grows 40 px per test.
			bg.fillRect(0+550, 0+200, 85, 40*string.length+5+5);
			
			bg.setColor(Color.BLACK);
			bg.drawRect(0, 0+5, 640-5, 50);
			bg.drawRect(0+550, 0+60, 85, 50);
			
			bg.drawRect(0+550, 0+120, 40, 30);
			bg.drawRect(0+595, 0+120, 40, 30);

			bg.drawRect(0+550, 0+200, 85, 40*string.length+5+5);
			
		
			bg.drawString("Logic4k", 285, 25);
			
			String startLabel = "Stop";
			if(running== false){startLabel = "Start";}
			bg.drawString(startLabel, 0+550+40-bg.getFontMetrics().stringWidth(startLabel)/2, 90);
			
			bg.drawString(">",612,140);
			bg.drawString("<",568,140);
			
			// The help text is drawn on the top bar, below the title.
			if(helpIndex>=0){bg.drawString(help[helpIndex], 0+10, 50);}
			
			
			for(int i = 0;i<string.length;i++){
				
				bg.setColor(Color.BLACK);
				 
				for(int k = 1;k<3;k++){
					String label = string[i][k];
					// The colour letter is stripped for display; an empty string is shown as
					// 'empty' and a wildcard as 'any'.
					if(k==2){label = string[i][k].substring(0, string[i][k].length()-1);}
					if(label.length()==0){label= "'empty'";}
					if(label.equals("any")) {label= "'any'";}
					bg.drawString(label, 554+(k-1)*10, 214+6+(k-1)*20+40*i);
				}
				 
				bg.setColor(Color.RED);
				 // The square shows which exit the test expects.
				 if(string[i][2].substring(string[i][2].length()-1).equals("g")){bg.setColor(Color.GREEN);}
				bg.fillRect(0+554, 230+40*i, 8, 10);
				
				up += 10;
			}


			// Rows run to the larger of 6 and the palette size, since the palette can hold 7
			// entries; the grid is read only for i < 6.
			for(int i = 0;i<6||i<list.length;i++){
				for(int k = 0;k<6;k++){
					
					// h: 0 grid cell, 1 palette entry, 2 dragged tile
					for(int h = 0;h<3;h++){
						int tile= -1;
						int startX  = 0;
						up = 0;
						int cellSize = 80;
						if(h==2)
						{
							// The dragged tile is drawn only once i and k are at least 5, after
							// the six grid rows; the offsets cancel the cell position, e.g. at k =
							// 5: 60+400+(mouseX-460-40) = mouseX-40, which centres it on the
							// mouse.
							if(dragTile<0||i<5||k<5){break;}
							tile = dragTile;
							up = (mouseY-(60+i*cellSize))-cellSize/2;
							startX = (mouseX-(60+k*cellSize))-cellSize/2;
							
						}
						
						if(h==1){
							
							if(k !=0){continue;}
							if(i>=list.length){continue;}
							tile = Integer.valueOf(list[i]);
							// startX -60 and cellSize 50 put palette entry i at x 0, y 60+50*i,
							// matching the hit test for the palette.
							startX =-60;
							cellSize = 50;
							
						}
							
						if(h==0&&i<6){tile = editpad[i][k]; }
						
						if((i<6&&h==0)||(h==1&&i<list.length))
						{
						//grid
						bg.setColor(panel);
						bg.fillRect(0+60+k*cellSize+startX, 0+60+i*cellSize+up, cellSize, cellSize);
						bg.setColor(Color.DARK_GRAY);
						bg.drawRect(0+60+k*cellSize+startX, 0+60+i*cellSize+up, cellSize, cellSize);
						}
						// The cell a tile was picked up from is drawn empty while it is dragged.
						if(h==0&&k==fromX&&i==fromY){}
						else
						{
						if(tile>0){
							if(tile==1){bg.setColor(new Color(154,255,141));}
							if(tile==2){bg.setColor(Color.RED);}
							if(tile==3){bg.setColor(Color.BLUE);}
							if(tile==4){bg.setColor(Color.CYAN);}
							if(tile==5){bg.setColor(Color.MAGENTA);}
							if(tile==6){bg.setColor(Color.PINK);}
							if(tile==7){bg.setColor(Color.YELLOW);}
							if(tile>7){bg.setColor(Color.DARK_GRAY);
							}
							
							bg.fillRect(0+60+k*cellSize+startX+10, 0+60+10+i*cellSize+up, cellSize-20, cellSize-20);
							bg.setColor(Color.BLACK);
							bg.drawRect(0+60+k*cellSize+startX+10, 0+60+10+i*cellSize+up, cellSize-20, cellSize-20);
							
							// Names are drawn for grid and dragged tiles below 9, so the start
							// tile (100) has none; palette names are drawn further down.
							if(tile<9&&h!=1)
							{String name = help[tile].substring(0, help[tile].indexOf(":"));
							// k*cellSize+100 is the column centre when cellSize is 80.
							bg.drawString(name, k*cellSize+startX+100-bg.getFontMetrics().stringWidth(name)/2, up+48+i*cellSize+cellSize-4);
							}
							
							if(h==0&&i<6||h>=1){
							
							// Two passes: t = 6 reads the main exit rows and is drawn green, t =
							// 12 reads the second exit rows and is drawn red.
							for(int t = 6;t<6+6+1;t+=6){
								int dir = -1;
								

								if(h==0){dir = editpad[i+t][k];}
								
								if(t==6)
								{
									bg.setColor(Color.GREEN);
									if(h==2){dir =dragDir;}
									if(h==1){dir =0;}
								}
								if(t>6){
									// Only compare tiles get a second arrow.
									if(tile<=5||tile>=100){break;}
									boolean secondArrow = false;
									bg.setColor(Color.RED);
									if(h==2&&dragDir2>=0){dir =dragDir2;secondArrow=true;}
									if(h==1&&tile>=6){dir =2;secondArrow=true;}
									if(h!=0&&secondArrow==false){break;}
								}
								//draw
								if(dir==0){
									//up
									bg.fillPolygon(new int[]{0+60+startX+k*cellSize+cellSize/2-5, 0+60+startX+k*cellSize+cellSize/2-5, 0+60+startX+k*cellSize+cellSize/2-15, 0+60+startX+k*cellSize+cellSize/2, 0+60+startX+k*cellSize+cellSize/2+15, 0+60+startX+k*cellSize+cellSize/2+5, 0+60+startX+k*cellSize+cellSize/2+5},
											  new int[]{0+60+cellSize/2+i*cellSize+up, 0+60+i*cellSize+up+15,     0+60+i*cellSize+up+15,     0+60+i*cellSize+up,     0+60+i*cellSize+up+15,     0+60+i*cellSize+up+15,	   0+60+i*cellSize+cellSize/2+up	 }, 7);
									// The seven points just filled form an arrow from the cell
									// centre to its top edge: a 10 px shaft up to 15 px below the
									// edge, then a 30 px head whose tip lies on the edge; the same
									// points are outlined in black.
									bg.setColor(Color.BLACK);
									bg.drawPolygon(new int[]{0+60+startX+k*cellSize+cellSize/2-5, 0+60+startX+k*cellSize+cellSize/2-5, 0+60+startX+k*cellSize+cellSize/2-15, 0+60+startX+k*cellSize+cellSize/2, 0+60+startX+k*cellSize+cellSize/2+15, 0+60+startX+k*cellSize+cellSize/2+5, 0+60+startX+k*cellSize+cellSize/2+5},
											  new int[]{0+60+cellSize/2+i*cellSize+up, 0+60+i*cellSize+up+15,     0+60+i*cellSize+up+15,     0+60+i*cellSize+up,     0+60+i*cellSize+up+15,     0+60+i*cellSize+up+15,	   0+60+i*cellSize+cellSize/2+up}, 7);

								}
									
								
								// Direction 1: the same arrow shape, pointing to the right edge.
								if(dir==1){
										//rechts

										bg.fillPolygon(new int[]{   	  0+60+k*cellSize+cellSize/2+startX, 0+60+k*cellSize+startX+cellSize-15,     0+60+k*cellSize+startX+cellSize-15,     0+60+k*cellSize+startX+cellSize,     0+60+k*cellSize+startX+cellSize-15,				 0+60+k*cellSize+startX+cellSize-15,	  0+60+k*cellSize+cellSize/2+startX},
												  	  new int[]{0+60+cellSize/2+i*cellSize+up-5,	    0+60+cellSize/2+(i*cellSize)+up-5,     0+60+cellSize/2+(i*cellSize)+up-15,      0+60+cellSize/2+i*cellSize+up,     0+60+cellSize/2+i*cellSize+up+15,     0+60+cellSize/2+i*cellSize+up+5,	   0+60+cellSize/2+i*cellSize+up+5}, 7);
										bg.setColor(Color.BLACK);
										bg.drawPolygon(new int[]{	      0+60+k*cellSize+cellSize/2+startX, 0+60+k*cellSize+startX+cellSize-15,     0+60+k*cellSize+startX+cellSize-15,     0+60+k*cellSize+startX+cellSize,     0+60+k*cellSize+startX+cellSize-15,				 0+60+k*cellSize+startX+cellSize-15,	  0+60+k*cellSize+cellSize/2+startX},
												  		  new int[]{0+60+cellSize/2+i*cellSize+up-5,	    0+60+cellSize/2+(i*cellSize)+up-5,     0+60+cellSize/2+(i*cellSize)+up-15,      0+60+cellSize/2+i*cellSize+up,     0+60+cellSize/2+i*cellSize+up+15,     0+60+cellSize/2+i*cellSize+up+5,	   0+60+cellSize/2+i*cellSize+up+5}, 7);


								}
									// Direction 2: the same arrow shape, pointing to the bottom
									// edge.
									if(dir==2){
										//down

										
										bg.fillPolygon(new int[]{0+60+startX+k*cellSize+cellSize/2-5, 0+60+startX+k*cellSize+cellSize/2-5, 0+60+startX+k*cellSize+cellSize/2-15, 0+60+startX+k*cellSize+cellSize/2, 0+60+startX+k*cellSize+cellSize/2+15, 0+60+startX+k*cellSize+cellSize/2+5, 0+60+startX+k*cellSize+cellSize/2+5},
												 	 new int[]{  	  0+60+i*cellSize+up+cellSize/2,	 0+60+i*cellSize+up+(cellSize-15),     0+60+i*cellSize+up+cellSize-15,     0+60+i*cellSize+cellSize+up,     0+60+i*cellSize+up+cellSize-15,     0+60+i*cellSize+up+cellSize-15,				  0+60+i*cellSize+(cellSize)/2+up}, 7);
										bg.setColor(Color.BLACK);
										bg.drawPolygon(new int[]{0+60+startX+k*cellSize+cellSize/2-5, 0+60+startX+k*cellSize+cellSize/2-5, 0+60+startX+k*cellSize+cellSize/2-15, 0+60+startX+k*cellSize+cellSize/2, 0+60+startX+k*cellSize+cellSize/2+15, 0+60+startX+k*cellSize+cellSize/2+5, 0+60+startX+k*cellSize+cellSize/2+5},
												     	 new int[]{  	  0+60+i*cellSize+up+cellSize/2,	 0+60+i*cellSize+up+(cellSize-15),     0+60+i*cellSize+up+cellSize-15,     0+60+i*cellSize+cellSize+up,     0+60+i*cellSize+up+cellSize-15,     0+60+i*cellSize+up+cellSize-15,				  0+60+i*cellSize+(cellSize)/2+up}, 7);
																
								}
									// Direction 3: the same arrow shape, pointing to the left
									// edge.
									if(dir==3){
										//links
										bg.fillPolygon(new int[]{0+60+k*cellSize+cellSize/2+startX, 0+60+k*cellSize+startX+15, 0+60+k*cellSize+startX+15,0+60+k*cellSize+startX, 0+60+k*cellSize+startX+15,   0+60+k*cellSize+startX+15,	0+60+k*cellSize+cellSize/2+startX},
												new int[]{0+60+cellSize/2+(i*cellSize)+up-5, 0+60+cellSize/2+i*cellSize+up-5, 0+60+cellSize/2+i*cellSize+up-15,0+60+cellSize/2+i*cellSize+up, 0+60+cellSize/2+i*cellSize+up+15,  0+60+cellSize/2+i*cellSize+up+5,   0+60+cellSize/2+i*cellSize+up+5}, 7);
										bg.setColor(Color.BLACK);
										bg.drawPolygon(new int[]{0+60+k*cellSize+cellSize/2+startX, 0+60+k*cellSize+startX+15, 0+60+k*cellSize+startX+15,0+60+k*cellSize+startX, 0+60+k*cellSize+startX+15,   0+60+k*cellSize+startX+15,	0+60+k*cellSize+cellSize/2+startX},
												new int[]{0+60+cellSize/2+(i*cellSize)+up-5, 0+60+cellSize/2+i*cellSize+up-5, 0+60+cellSize/2+i*cellSize+up-15,0+60+cellSize/2+i*cellSize+up, 0+60+cellSize/2+i*cellSize+up+15,  0+60+cellSize/2+i*cellSize+up+5,   0+60+cellSize/2+i*cellSize+up+5}, 7);
									}
									

								
								}
							}
							// The palette name is centred near the bottom of its 50 px entry.
							if(h==1&&i<list.length){
								bg.drawString(help[Integer.valueOf(list[i])].substring(0, help[Integer.valueOf(list[i])].indexOf(":")), 60+k*cellSize+cellSize/2-bg.getFontMetrics().stringWidth(help[Integer.valueOf(list[i])].substring(0, help[Integer.valueOf(list[i])].indexOf(":")))/2+startX  , 0+60+(i+1)*cellSize-1);
								
							}
						}
						}
					}
				}
			}
			
			
			// The top edge of the grid (y 60) is the green exit, and the bottom edge (y 540) is
			// the red one.
			bg.setColor(Color.GREEN);
			bg.fillRect(0+60, 0+60-2, 480, 4);
			
			bg.setColor(Color.RED);
			bg.fillRect(0+60, 0+60+6*80-2, 480, 4);
			
			// The working string of the test being run; it is drawn in a box just above the token.
			String current = string[wichstring][0];
			 int width = bg.getFontMetrics().stringWidth(current);
			 
			if(running){
				bg.setColor(Color.WHITE);
				bg.fillRect(cx-width/2-5, cy-20-8, width+10, 20);
				
				bg.setColor(Color.BLACK);
				bg.drawRect(cx-width/2-5, cy-20-8, width+10, 20);
				
				bg.fillRect(cx-5, cy-5, 10, 10);
				bg.drawString(current, cx-width/2, cy-6-1-3);
			}
			
			
			
			//run mess
			if(button){
				
				// The box is green when solved and red otherwise.
				bg.setColor(new Color(255,196,196));
				  if(solved){
					  bg.setColor(new Color(196,255,196));
				  }
				bg.fillRect(190, 190, 220, 105);
				bg.setColor(Color.BLACK);
				bg.drawRect(190, 190, 220, 105);
				
				
				bg.drawString("excepted output:", 200, 210);
				bg.drawString(string[wichstring][2].substring(0, string[wichstring][2].length()-1), 310, 210);
				bg.drawString("your output:", 200, 240);
				bg.drawString(string[wichstring][0], 310, 240);
				
				String text ="Improve your boxes";
				
				// On success the text says whether the next click starts the next string or the
				// next level.
				if(wichstring+1>=string.length&&solved){
					text = "Click to start the next level";}
				
				else if(solved){
					text ="Click to start the next string";
				}
				
				
				bg.drawString(text, 300-bg.getFontMetrics().stringWidth(text)/2, 280);
				
				
				bg.setColor(Color.GREEN);
				// The token at y = 60 has left through the top (green) exit, and otherwise
				// through the bottom or a side.
				if(cy>60){bg.setColor(Color.RED);}
				bg.fillRect(295, 200+30, 10, 10);
				
				// The upper square shows the expected exit colour, and the lower one shows where
				// the token left.
				bg.setColor(Color.GREEN);
				if(string[wichstring][2].substring(string[wichstring][2].length()-1).equals("r")){bg.setColor(Color.RED);}
				bg.fillRect(295, 200, 10, 10);
				
			}
			
			
			// Copies the finished frame to the screen in one go.
			screen.drawImage(buffer, 0, 0, null);
			
			try{
				// The lag accounting above keeps the game speed fixed, however long this sleep and
				// the drawing take.
				Thread.sleep(10);
			}catch(Exception e){
				
			}
			
			// Ends the thread once the applet is inactive, so a later start begins a fresh loop.
			if(isActive()!=true)
			{
				break;
			}
		}
		
	}

	/**
	 * Synchronized on the applet, like each game step, so a flag set here is not lost while a step
	 * runs. A release keeps the position of the last move or drag event.
	 */
	@Override
	public synchronized boolean handleEvent(Event e)
	{
	    switch (e.id)
	    {    	
	    
	        case Event.MOUSE_MOVE:
	        	
	        	mouseX = e.x;
	        	mouseY = e.y;
	            break;

			case Event.MOUSE_DRAG :
				// Only the first drag event after a press raises the flag.
				if(mouseDown == 0) {mouseDrag = 1;}
	        	
	        	mouseDown = 1;
	        	
	        	mouseX = e.x;
	        	mouseY = e.y;
	            break;

	        case Event.MOUSE_UP:
	        	mouseDown = 0;
	        	mouseUp = 1;
	            break;
	    }
	    // Reports the event as not handled.
	    return false;
	}
	
}
