/*
 * Runs the title screen: a staged intro animation built from six cover images, then a main menu
 * with help, about, settings and warning dialogs drawn through MenuRenderer. Input handlers only
 * set static flags (deltaKey, actionFlag, cancelFlag), and tick consumes them once per frame,
 * rebuilding the menu when buildMenuFlag is set. setState removes the old soft keys, stores the
 * new state in Settings.titleState and picks a target scene, which update applies later through
 * Settings.setScene. paint draws the animated background until bit 16 of introStages is set, then
 * also the menu, and onKeyPressed ignores keys until that bit is set.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
* Главное меню игры
*/
public class MainMenu implements Screen {
    /**
     * Returned by getPalette; the constructor passes entry 0 to parent.setColor.
     */
    private static int[] palette = {-1, -1, 5258276, 6697728,
        0, 10190150, 16768256, 15453850, 5136016,
        16777215};
    /**
    * Количество пунктов текущего меню
    */
    private static int itemCount = 0;
    /**
    * Флаг требования пересобрать меню
    */
    private static boolean buildMenuFlag = false;
    
    /**
    * Флаг нажатия на действие (enter, mouse click)
    */
    private static boolean actionFlag = false;
    /**
    * Флаг нажатия на отмену
    */
    private static boolean cancelFlag = false;
    /**
    * + или - при прокрутке
    */
    private static int deltaKey = 0;
    /**
    * Это членская переменная используется  при работе с диалоговыми меню
    */
    private static SoftKeyCanvas parent = null;
    /**
    * Команды для меню
    */
    private static Command[] commands = null;
    /**
    * Флаг необходимости обновить экран и передать новое значение в настройки
    */
    private static boolean sceneChanged = false;
    /**
    * Сцена, на которую меню переключит игру
    */
    private static int nextScene = 0;
    /**
    * Надписи для команд
    */
    private final String[] commandNameArr = {"Выбор", "Назад","Выход", "Отмена", "Выбор" };
    /**
    * Коды и позиции команд для каждого меню
    */
    private final int[][] menuCommandTbl = {
        { 0, Command.OK, 2, Command.EXIT },
        { 1, Command.BACK },
        { 1, Command.BACK },
        { 4, Command.OK, 1, Command.BACK },
        new int[0],
        { 0, Command.OK, 1, Command.BACK },
        new int[0],
        new int[0],};
    /**
    * Текст окна помощи
    */
    private static final String[] help = {
        "Помощь",
        "Левая soft-клавиша - к деньгам \\nПравая sof-клавиша - выход в главное меню \\n" +
        "2,4,6,8 - управление \\n5 или ОК - применение спецэффектов \\n9 - использование Живой воды \\n" +
        "* - выбор оружия \\n1 - согласие на покупку \\n0 - вкл/выкл меню героя \\n5,8 - листать/закрыть диалог \\n" +
        "# - отображает текущую информацию о задачах",};
    /**
    * Текст об игре
    */
    private static final String[] aboutGame = {
        "Об игре",
        "     Название игры: \\n      \"Пьяный Меч\" \\n\\n         v1.0 \\n\\n" +
        "    Перевод by A.B.C \\n         E-mail:    \\n    translator@mail.example \\n" +
        "       Разработчик: \\n         Sample \\n       Game \\n       Studio \\n\\n    " +
        "Спасибо Helper!",
    };
    /**
    * Текст для экрана предупреждения
    */
    private static final String[] warning = {
        "Внимание!",
        "Результаты предыдущей игры будут удалены!",
    };
    /**
    * Состояние главного меню
    */
    public static final int STATE_MAIN = 1;
    /**
    * Состояние просмотр справки
    */
     public static final int STATE_HELP = 2;
    /**
    * Состояние просмотр о программе
    */
    public static final int STATE_ABOUT = 3;
    /**
    * Состояние просмотр настроек
    */
    public static final int STATE_OPTIONS = 4;
    /**
    * Состояние игры: меню передаёт управление игровой сцене
    */
    public static final int STATE_PLAY = 5;
    /**
    * Состояние просмотр предупреждения
    */
    public static final int STATE_WARNING = 6;
    /**
     * Exit dialog state: setState schedules a menu build for it like the other dialog states, its
     * row in menuCommandTbl is empty so it gets no soft keys, and tick only forwards scrolling for
     * it.
     */
    public static final int STATE_EXIT = 7;
    /**
    * Состояние начала игры по инициативе игрока
    */
    public static final int STATE_START = 8;


    /**
    * Пункт меню "Новая игра"
    */
    private final int INDEX_NEW_GAME = 0;
    /**
    * Пункт меню "Продолжить"
    */
    private final int INDEX_CONTINUE = 1;
    /**
    * Пункт меню "Настройки"
    */
    private final int INDEX_SETTINGS = 3;
    /**
    * Пункт меню "Помощь"
    */
    private final int INDEX_HELP = 2;
    /**
    * Пункт меню "Лучшие результаты"
    */
    private final int INDEX_BEST = 4;
    /**
    * Пункт меню "Выход"
    */
    private final int INDEX_EXIT = 6;
    /**
    * Пункт меню "Автор"
    */
    private final int INDEX_AUTHOR = 5;
    /**
    * Пункт меню "Включить звук"
    */
    private final int INDEX_SOUND_ON = 7;
    /**
    * Пункт меню "Оключить звук"
    */
    private final int INDEX_SOUND_OFF = 8;
    /**
    * Надписи пунктов меню
    */
    private final String[] menuLabels = {
        "Новая игра", "Продолжить", "Помощь", "Настройки", "Лучшие результаты",
        "Автор", "Выход", "Звук Вкл.", "Звук Выкл."
    };
    /**
    * Список пунктов главного меню
    */
    private int[] mainItems = {INDEX_CONTINUE, INDEX_NEW_GAME, INDEX_SETTINGS,
                               INDEX_HELP, INDEX_AUTHOR, INDEX_EXIT};
    /**
    * Список пунктов меню настроек
    */
    private int[] settingsItems = {INDEX_SOUND_ON, INDEX_SOUND_OFF};
    /**
    * Список пунктов главного меню или его части, то есть доступных в данный момент
    */
    private int[] menuItems = null;
    /**
    * Картинки заставок
    */
    public static Image[] mainMenuImg = null;

    /**
    * Позиции заставок x[index], y[index]
    */
    public static int[][] mainMenuImgXY = null;
    /**
    * Состояние эффектов заставки
    */
    public static int[] mainMenuImgAni = null;
    /**
    * Флаги этапов анимации заставки
    */
    private int introStages = 1;
    /**
    * Момент, когда завершилось появление половин рисунка
    */
    private long time = 0L;
    /**
    * Приращение для анимации за такт
    */
    private int animStep = 0;

    /**
     * Конструктор
     * @param pr
     */
    public MainMenu(SoftKeyCanvas pr) {
        // i and n are reused: n first sizes the saved-cursor array, then bounds the image loading
        // loop.
        int i, n;

        // Kept in a static field so setState and buildMenu can add and remove soft keys on the
        // same canvas.
        parent = pr;
        // savedCursors is indexed by titleState - 1, so 8 slots cover STATE_MAIN (1) through
        // STATE_START (8).
        n = 8;
        parent.setColor(palette[0]);
        Settings.savedCursors = new int[n];
        mainMenuImg = new Image[6];

        try {
            // Loads cover0.png to cover5.png; onShow uses the same loop to reload only the slots
            // that are still null.
            for (i = 0, n = 6; i < n; i++) // load all bitmaps here
            {
                if (mainMenuImg[i] == null) {
                    mainMenuImg[i] = Image.createImage("/cover"+i+".png");
                }
            }
            // Centres a layout 208 pixels tall on taller screens; for example, a height of 320
            // gives (320 - 208) >> 1 = 56, so cover1 ends at y 60. Screens 208 pixels tall or
            // shorter use an offset of 0.
            int offsetY = 0;
            if (GameMidlet.screenHeight > 208) {
                offsetY = (GameMidlet.screenHeight - 208) >> 1;
            }
            mainMenuImgXY = new int[5][2];
            mainMenuImgAni = new int[20];

            mainMenuImgXY[0][0] = 0;//cover0.png <- x
            // cover0 is anchored to the bottom edge; initAnimation starts it below the screen and
            // drawBackground slides it up to this y.
            mainMenuImgXY[0][1] = GameMidlet.screenHeight -mainMenuImg[0].getHeight();  //cover0.png <- y

            // Centred horizontally by halving the spare width; for example, a 176-pixel screen and
            // a 120-pixel image give x 28.
            mainMenuImgXY[1][0] = (GameMidlet.screenWidth - mainMenuImg[1].getWidth()) >> 1;//cover1.png
            mainMenuImgXY[1][1] = 4 + offsetY;

            mainMenuImgXY[2][0] = (GameMidlet.screenWidth - mainMenuImg[2].getWidth()) >> 1;//cover2.png <-x
            mainMenuImgXY[2][1] = 44 + offsetY;       //cover2.png <-y

           
            mainMenuImgXY[3][0] = (GameMidlet.screenWidth - mainMenuImg[3].getWidth()) >> 1;//cover3.png
            mainMenuImgXY[3][1] = 75 + offsetY;

            // Slot 4 holds the right half of cover3: its clip starts at the screen centre, and
            // drawBackground draws the image half its width further left so that only its right
            // half falls inside the clip.
            mainMenuImgXY[4][0] = GameMidlet.screenWidth >> 1;//cover3.png
            mainMenuImgXY[4][1] = 75 + offsetY; //cover3.png

            // initAnimation reads the loaded images and the positions above, so it must come after
            // them. If any image fails to load, the exception skips the remaining positions and
            // the animation setup, but setState below still runs.
            initAnimation();
        } catch (Exception e) {
            System.out.println("load mainMenuImg error:" + e);
        }

        // Starting in STATE_MAIN raises buildMenuFlag, so the first tick builds the main menu.
        setState(STATE_MAIN);
    }

    /**
    * Устанавливает начальные значения для ани-ции
    */
    private void initAnimation() {
        // cover0 starts at the bottom edge, fully off screen, and cover2 starts fully above the
        // top edge.
        mainMenuImgAni[0] = GameMidlet.screenHeight;//cover0.png y
        mainMenuImgAni[1] = 0 - mainMenuImg[2].getHeight();//cover2.png y
        // The two halves of cover3 start half a screen away from their final x, one to the left
        // and one to the right, and drawBackground slides them toward each other.
        mainMenuImgAni[2] = mainMenuImgXY[3][0] - GameMidlet.screenWidth / 2;
        mainMenuImgAni[3] = mainMenuImgXY[4][0] + GameMidlet.screenWidth / 2;
        
               
        //cover1.png
        mainMenuImgAni[4] = (0 - mainMenuImg[1].getHeight())<< 7;//y
        // Values for cover1 (index 4 is y, index 5 is x) are kept in fixed point scaled by 128 (<<
        // 7) so that sub-pixel steps accumulate; drawBackground shifts them right by 7 before
        // drawing.
        mainMenuImgAni[5] = GameMidlet.screenWidth << 7;//x
        // dx and dy point from cover1's target toward its start. Dividing by the length c and
        // multiplying by 0x1000 gives a step of length about 4096 units, which drawBackground
        // subtracts each frame. For example, dx 300, dy -400 and c 500 give 2457 and -3276,
        // because Java integer division truncates toward zero.
        int dx = (mainMenuImgAni[5] - mainMenuImgXY[1][0]);
        int dy = (mainMenuImgAni[4] - mainMenuImgXY[1][1]);
        // длина вектора (dx, dy) для получения единичного направления
        int c = DragonSword.distance(dx, dy);
        int t = 0x1000;
        // If c is 0, the integer division throws; the catch prints the exception, and indices 6
        // and 7 keep their previous values, which are zero on a freshly allocated array.
        try {
            mainMenuImgAni[6] = (dx * t / c);
            mainMenuImgAni[7] = (dy * t / c);
        } catch (Exception e) {
            System.out.println(e);
        }
        // Number of bounces cover1 has left; drawBackground decrements it and halves the vertical
        // step at each bounce.
        mainMenuImgAni[8] = 3;//try count 

        //cover4 x
        mainMenuImgAni[9] = (GameMidlet.screenWidth / 2 - mainMenuImg[4].getWidth() / 6) << 7;
        //cover4 y
        mainMenuImgAni[10] = GameMidlet.screenHeight << 7;
        //cover4 x
        mainMenuImgAni[11] = (GameMidlet.screenWidth / 2) << 7;
        //cover4 y
        mainMenuImgAni[12] = GameMidlet.screenHeight << 7;
    }

    /**
    * Возвращает цвета для главного меню
    * @return
    */
    public  int[] getPalette() {
        // Returns the shared static array itself, so a caller that changes an entry changes it for
        // every later call.
        return palette;
    }

    /**
    * Установка состояния
    * @param aState
    */
    public  void setState(int aState) {
        // Removing the previous soft keys first matters because buildMenu creates new Command
        // objects; without this step, the old keys would stay registered next to the new ones.
        int i;

        // 1. destroy menu
        if (commands != null) {
            for (i = 0; i < commands.length; i++) {
                if (commands[i] != null) {
                    parent.removeSoftKey(commands[i]);
                }
            }
        }
        commands = null;
        // 2. add menu

        if (aState == STATE_START) {
            // When Settings value 8 equals 1, a new game goes through the warning dialog first;
            // any other value starts play at once.
            if (Settings.getValue(8) == 1) {
                aState = STATE_WARNING;
            } else {
                aState = STATE_PLAY;
            }
        }
        switch (aState) {
            case STATE_ABOUT:
            case STATE_HELP:
            case STATE_OPTIONS:
            case STATE_WARNING:
            case STATE_EXIT:
            case STATE_MAIN:
                // Dialog states stay on scene 0 and only raise buildMenuFlag, so the menu is
                // rebuilt on the next tick rather than inside the caller's handler.
                nextScene = 0;
                buildMenuFlag = true;
                break;

            case STATE_PLAY:
                // STATE_PLAY sets scene 1 and does not raise buildMenuFlag, so no menu is built
                // for it.
                nextScene = 1;
            default:
                break;
        }

        // The flag is raised only when the target differs from the current scene. For example,
        // choosing Continue while on scene 0 gives nextScene 1 and a switch; returning from help
        // to main keeps scene 0 and causes no switch.
        if (Settings.getScene() != nextScene) {
            sceneChanged = true;
        }


        // Stored even for STATE_PLAY; tick's switch then does nothing for that state, while update
        // performs the scene change.
        Settings.titleState = aState;
    }

    /**
    * Построение конкретного меню исходя из menuId
    * @param menuId идентификатор меню
    */
    private  void buildMenu(int menuId) {
        int c, i, l;
        String title = null, text = null;
        Image icon = null;//иконка каждого пункта меню
        int dialogStyle = 0;
        Image _marker = null;

        // Each row of menuCommandTbl, indexed by menuId - 1, holds pairs of (label index, command
        // type), so the command count is half the row length. For example, STATE_OPTIONS (4) reads
        // {4, OK, 1, BACK} and gets two commands; the empty rows for states 5, 7 and 8 give none.
        c = menuCommandTbl[menuId - 1].length >> 1;
        commands = new Command[c];
        for (i = 0; i < c; i++) {
            commands[i] = new Command(commandNameArr[menuCommandTbl[menuId - 1][i * 2 + 0]]
                                      , menuCommandTbl[menuId - 1][i * 2 + 1], Command.SCREEN);
        }
        switch (menuId) {
            case MainMenu.STATE_MAIN:
                menuItems = null;

                // create menu
                if (Settings.getSecondary(15) != 0) {
                    menuItems = new int[mainItems.length - 1];
                    for (i = 0; i < menuItems.length; i++) {
                        menuItems[i] = mainItems[i + 1];
                    }
                } else {
                    menuItems = mainItems;
                }

                l = menuItems.length;
                // itemCount counts the rows added and serves as tick's exclusive upper bound for
                // the cursor.
                itemCount = 0;
                MenuRenderer.showMenu(l, _marker, title, 1, 0, GameMidlet.screenHeight - 75, -1, 25, false);
                // добавляем все пункты меню главного экрана
                for (i = 0; i < l; i++) {
                    // menuItems holds indices into menuLabels; tick maps the cursor back through
                    // the same array to choose the action, so both must stay in the same order.
                    text = menuLabels[menuItems[i]];
                    MenuRenderer.addItem(itemCount, icon, text, 0);
                    itemCount++;
                } // for
                break;

            case MainMenu.STATE_HELP:
                title = help[0];
                text = help[1];

                // create menu
                MenuRenderer.showTitle(_marker, title, dialogStyle, 0, 0, -1, -1);
                MenuRenderer.setText(text);
                break;

            case MainMenu.STATE_ABOUT:
                title = aboutGame[0];
                text = aboutGame[1];

                // create menu
                MenuRenderer.showTitle(_marker, title, dialogStyle, 0, 0, -1, -1);
                MenuRenderer.setText(text);
                break;

            case MainMenu.STATE_OPTIONS:
                title = "Настройки";
                MenuRenderer.showMenu(1, _marker, title, dialogStyle, 0, GameMidlet.screenHeight / 3, -1, -1, true);

                // A single row whose label reflects Settings value 9: 0 shows the "sound on" label
                // and any other value the "sound off" label. tick toggles the value and replaces
                // the label.
                if (Settings.getValue(9) == 0) {
                    text = menuLabels[settingsItems[0]];
                } else {
                    text = menuLabels[settingsItems[1]];
                }
                itemCount = 0;
                MenuRenderer.addItem(itemCount, icon, text, 0);
                itemCount++;
                break;

            case MainMenu.STATE_WARNING:
                title = warning[0];
                text = warning[1];

                // create menu
                MenuRenderer.showTitle(_marker, title, dialogStyle, 0, 0, -1, -1);
                MenuRenderer.setText(text);
                break;

            default:
                break;
        }

        // Restores the cursor saved for this state. tick resets the target state's slot to 0
        // before entering most states, so those dialogs open at the top.
        Settings.cursor = Settings.savedCursors[Settings.titleState - 1];

        for (i = 0; i < c; i++) // show commands
        {
            // Registers this state's soft keys; setState removes them at the next state change.
            parent.setSoftKey(commands[i], null);
        }
        MenuRenderer.moveCursor(0);

    }

    /**
    * Обработка нажатия на отмену
    * @param currentState
    */
    public  void handleBack(int currentState) {
        // Always resets the scene to 0, but only STATE_HELP also returns to the main menu; any
        // other state keeps its titleState.
        Settings.setScene(0);
        switch (currentState) {
            case MainMenu.STATE_HELP:
                MainMenu.this.setState(STATE_MAIN);
                break;
            default:
                break;
        }
    }

    /**
    * Обновление экрана
    */
    public  void update() {
        // Applies a scene change that setState or a command scheduled earlier. MenuRenderer is
        // reset before Settings.setScene, and clearing the flag makes the switch happen once.
        if (sceneChanged) {
            MenuRenderer.reset();
            Settings.setScene(nextScene);
            sceneChanged = false;
        }
    }

    /**
    * установка заставок
    */
    public void onShow() {
        // Reloads only the image slots that are null, for example after releaseImages. The first
        // failure stops the loop and leaves the remaining slots as they were.
        try {
            for (int i = 0; i < 6; i++) {
                if (mainMenuImg[i] == null) {
                    mainMenuImg[i] = Image.createImage("/cover"+i+".png");
                }
            }
        } catch (Exception e) {
            System.out.println("load mainMenuImg error:" + e);
        }
    }

    /**
    * Освобождение бит маппов
    */
    private void releaseImages() {
        // Drops all six image references. onShow must run before paint draws the background again,
        // since drawBackground reads the images.
        for (int r = 0; r < 6; r++) {
            mainMenuImg[r] = null;
        }


        System.gc();
        Thread.yield();
    }

    /**
    * Обработка логики меню за один такт
    * @param delta длительность такта
    * @param elapsed приращение для анимации заставки
    */
    public void tick(int delta, int elapsed) {
        // drawBackground shifts animStep right by 7 to get a pixel step; for example, elapsed 640
        // moves a sliding layer 5 pixels this frame.
        animStep = elapsed;

        int l = 0;
        String item;
        Image icon = null;
        // Builds the menu for the state set by setState, then drops pending scroll and action
        // input so the key that changed state does not act on the new menu. cancelFlag is not
        // cleared here.
        if (buildMenuFlag) {
            buildMenu(Settings.titleState);
            buildMenuFlag = false;
            // clear actions
            deltaKey = 0;
            actionFlag = false;
        }
        switch (Settings.titleState) {
            case MainMenu.STATE_MAIN:
                // handle keys
                if (deltaKey != 0) {
                    // The cursor moves only within [0, itemCount); for example, cursor 0 with
                    // deltaKey -1 is ignored. deltaKey is cleared either way, so one press moves
                    // at most one step.
                    if (Settings.cursor + deltaKey >= 0 && Settings.cursor + deltaKey < itemCount) {
                        Settings.cursor += deltaKey;
                        MenuRenderer.moveCursor(deltaKey);
                        Settings.savedCursors[Settings.titleState - 1] = Settings.cursor;
                    }
                    deltaKey = 0;
                }
                // handle action
                if (actionFlag) {
                    actionFlag = false;


                    // The cursor indexes menuItems, not menuLabels, so with Continue hidden,
                    // cursor 0 selects New Game.
                    switch (menuItems[Settings.cursor]) {
                        case INDEX_NEW_GAME:
                            // Settings value 16 is set to 0 for a new game and to 1 for Continue
                            // before the state changes; the target state's saved cursor is reset
                            // to 0.
                            Settings.setValue(16, 0);
                            Settings.savedCursors[(MainMenu.STATE_START) - 1] = 0;
                         // STATE_START is resolved by setState into STATE_WARNING or STATE_PLAY.
                         MainMenu.this.setState(MainMenu.STATE_START);
                            break;
                        case INDEX_CONTINUE:
                            Settings.setValue(16, 1);
                            Settings.savedCursors[(MainMenu.STATE_PLAY) - 1] = 0;
                            MainMenu.this.setState(MainMenu.STATE_PLAY);
                            break;
                        case INDEX_HELP:
                            Settings.savedCursors[(MainMenu.STATE_HELP) - 1] = 0;
                            MainMenu.this.setState(MainMenu.STATE_HELP);
                            break;

                        case INDEX_SETTINGS:
                            Settings.savedCursors[(MainMenu.STATE_OPTIONS) - 1] = 0;
                            MainMenu.this.setState(MainMenu.STATE_OPTIONS);
                            break;

                        case INDEX_AUTHOR:
                            Settings.savedCursors[(MainMenu.STATE_ABOUT) - 1] = 0;
                            MainMenu.this.setState(MainMenu.STATE_ABOUT);
                            break;

                        case INDEX_EXIT:
                            // Exit skips the state machine: it sets scene 4 directly and leaves
                            // titleState unchanged; update performs the switch.
                            nextScene = 4;
                            sceneChanged = true;
                            break;
                    }
                }
                break;

            case MainMenu.STATE_HELP:
            case MainMenu.STATE_ABOUT:
                // Help and about are text screens, so scrolling goes straight to MenuRenderer
                // without the itemCount bound, and back returns to the main menu.
                if (deltaKey != 0) {
                    MenuRenderer.moveCursor(deltaKey);
                    deltaKey = 0;
                }
                if (cancelFlag) {
                    cancelFlag = false;
                    MainMenu.this.setState(STATE_MAIN);
                }
                break;

            case MainMenu.STATE_OPTIONS:
                // handle keys
                if (deltaKey != 0) {
                    if (Settings.cursor + deltaKey >= 0 && Settings.cursor + deltaKey < itemCount) {
                        Settings.cursor += deltaKey;
                        MenuRenderer.moveCursor(deltaKey);
                        Settings.savedCursors[Settings.titleState - 1] = Settings.cursor;
                    }
                    deltaKey = 0;
                }
                if (actionFlag) {
                    actionFlag = false;

                    // Toggles Settings value 9 between 0 and 1: (0 + 1) % 2 = 1 and (1 + 1) % 2 =
                    // 0. The new value also indexes settingsItems, so the row at the cursor is
                    // re-added with the matching label.
                    l = (Settings.getValue(9) + 1) % 2;
                    try {
                        Settings.setValue(9, l);
                    } catch (Exception e) {
                        System.out.println("setting error:" + e);
                    }
                    item = menuLabels[settingsItems[l]];
                    MenuRenderer.addItem(Settings.cursor, icon, item, 0);
                    MenuRenderer.moveCursor(0);
                }

                // handle cancel
                if (cancelFlag) {
                    cancelFlag = false;
                    MainMenu.this.setState(STATE_MAIN);
                }
                break;

            case MainMenu.STATE_WARNING:
                // handle keys
                if (deltaKey != 0) {
                    // The warning dialog confirms with OK, which goes to play, and with back,
                    // which returns to the main menu.
                    MenuRenderer.moveCursor(deltaKey);
                    deltaKey = 0;
                }
                // handle action
                if (actionFlag) {
                    actionFlag = false;

                    Settings.savedCursors[(MainMenu.STATE_PLAY) - 1] = 0;
                    MainMenu.this.setState(MainMenu.STATE_PLAY);
                }

                // handle cancel
                if (cancelFlag) {
                    cancelFlag = false;
                    // go to menu
                    MainMenu.this.setState(MainMenu.STATE_MAIN);
                }
                break;

            case MainMenu.STATE_PLAY:

                break;

            case MainMenu.STATE_EXIT:


                // handle keys
                if (deltaKey != 0) {
                    MenuRenderer.moveCursor(deltaKey);
                    deltaKey = 0;
                }
                break;
        } // switch
    }

    /**
    * Отрисовка
    */
    public void paint(Graphics g, boolean aTransPaint) {
        // While bit 16 of introStages is clear, only the intro background is drawn, and exceptions
        // are printed. After that, the main state draws the background with the menu on top, and
        // every other state draws only the menu.
        if (Settings.titleState == MainMenu.STATE_MAIN) {
            if ((introStages & 16) == 0) { //draw animation
                try {
                    drawBackground(g);
                } catch (Exception e) {
                    System.out.println("drawMainmenuScreen error:" + e);
                }
            } else {
                if (Settings.titleState == MainMenu.STATE_MAIN) {
                    drawBackground(g);
                }
                MenuRenderer.paint(g);
            }
        } else {
            if (Settings.titleState == MainMenu.STATE_MAIN) {
                drawBackground(g);
            }
            MenuRenderer.paint(g);
        }
    }

    /**
     * For k from 7 down to 0, t is 2 to the power k; when aNumber is at least t, k is printed and
     * t subtracted. For example, 5 prints 2, then 0. Nothing is drawn on g.
     */
    private void drawNumber(int aNumber, Graphics g) {
        int k, t;

        for (k = 7; k >= 0; k--) {
            t = 1;
            for (int r = 0; r < k; r++) //степень двойки
            {
                t = t << 1;
            }
            if (aNumber >= t) {
                System.out.println(k);
                switch (k) {
                    default:
                        aNumber -= t;
                }
            }
        }
    }

    private void drawClouds(Graphics g) {
        int cloudspeed = 5;

        // Positions are scaled by 128. Each call moves the left cloud 120 units (about 0.94
        // pixels) left and 240 units (1.875 pixels) up. The step is per frame and does not use
        // animStep.
        mainMenuImgAni[9] -= 24 * cloudspeed;
        mainMenuImgAni[10] -= 48 * cloudspeed;
        int x = mainMenuImgAni[9] >> 7;
        int y = mainMenuImgAni[10] >> 7;
        // Once the left cloud is more than a frame width past the left edge, it restarts at the
        // bottom near the centre.
        if (x < -mainMenuImg[4].getWidth() / 3) {
            mainMenuImgAni[9] = (GameMidlet.screenWidth / 2 - mainMenuImg[4].getWidth() / 6) << 7;
            mainMenuImgAni[10] = (GameMidlet.screenHeight) << 7;
        }
        g.setClip(0, 0, GameMidlet.screenWidth, GameMidlet.screenHeight);
        // The clip is one frame wide. The frame index is 4 * y / screenHeight clamped to 0..2, and
        // shifting the image left by index times a third shows that frame. For example, a
        // 208-pixel screen with y 150 gives 600 / 208 = 2, and y 60 gives 1, so the frame changes
        // as the cloud rises.
        g.clipRect(x, y, mainMenuImg[4].getWidth() / 3, mainMenuImg[4].getHeight());
        g.drawImage(mainMenuImg[4], x - Math.max(0, Math.min(2, 4 * (y) / GameMidlet.screenHeight)) * mainMenuImg[4].getWidth() / 3, y, Graphics.LEFT | Graphics.TOP);

        mainMenuImgAni[11] += 24 * cloudspeed;
        mainMenuImgAni[12] -= 48 * cloudspeed;
        x = mainMenuImgAni[11] >> 7;
        y = mainMenuImgAni[12] >> 7;
        // The right cloud mirrors the left one, moving right, and restarts once it passes the
        // right edge.
        if (x > GameMidlet.screenWidth) {
            mainMenuImgAni[11] = (GameMidlet.screenWidth / 2 - mainMenuImg[4].getWidth() / 6) << 7;
            mainMenuImgAni[12] = (GameMidlet.screenHeight) << 7;
        }
        // Same frame selection as the left cloud, clamped in separate steps.
        int transform = 4 * (y) / GameMidlet.screenHeight;
        if (transform < 0) {
            transform = 0;
        }
        if (transform > 2) {
            transform = 2;
        }
        g.setClip(0, 0, GameMidlet.screenWidth, GameMidlet.screenHeight);
        try {
            // The Nokia DirectGraphics extension draws the right cloud flipped horizontally.
            // Flipping reverses the frame order in the strip, so the offset uses 2 - transform to
            // show the same frame as the left cloud would at that height.
            DirectGraphics dg = DirectUtils.getDirectGraphics(g);
            g.clipRect(x, y, mainMenuImg[4].getWidth() / 3, mainMenuImg[4].getHeight());
            dg.drawImage(mainMenuImg[4], x - (2 - transform) * (mainMenuImg[4].getWidth() / 3), y, Graphics.LEFT | Graphics.TOP, DirectGraphics.FLIP_HORIZONTAL);
        } catch (Exception e) {
            System.out.println("cloud.drawRegion error:" + e);
        }
    }

    /**
     * Fills the sky, then draws intro layers gated by introStages bits, where each layer sets the
     * next bit when it arrives. Bit 1: cover0 rises and the clouds move, setting 2. Bit 2: cover2
     * descends, setting 4. Bit 4: the cover3 halves close, setting 8. Bit 8: cover1 flies in,
     * setting 16, which enables the menu. Bits only accumulate, so finished layers keep being
     * drawn at their final positions.
     */
    private void drawBackground(Graphics g) {
        //фон
        g.setClip(0, 0, GameMidlet.screenWidth, GameMidlet.screenHeight);
        g.setColor(0x9BC8FA);
        g.fillRect(0, 0, GameMidlet.screenWidth, GameMidlet.screenHeight);

        if ((introStages & 1) != 0) {
            // Moves cover0 up by the frame's pixel step and clamps it at its bottom-anchored y;
            // reaching that y starts cover2.
            mainMenuImgAni[0] -= animStep >> 7;
            if (mainMenuImgAni[0] < mainMenuImgXY[0][1]) {
                mainMenuImgAni[0] = mainMenuImgXY[0][1];
                introStages |= 2;
            }
            g.setClip(0, 0, GameMidlet.screenWidth, GameMidlet.screenHeight);
            // cover0 is drawn as two clipped halves, the left half at x 0 and the right half
            // aligned to the right edge, so on screens wider than the image the halves meet the
            // two edges.
            g.clipRect(mainMenuImgXY[0][0],//<-  x
                    mainMenuImgAni[0],//<- y
                    mainMenuImg[0].getWidth() >> 1,//< -width
                    mainMenuImg[0].getHeight());
            g.drawImage(mainMenuImg[0], mainMenuImgXY[0][0], mainMenuImgAni[0], Graphics.LEFT | Graphics.TOP);//cover0.png

            //отрисовка второй половины рисунка
            g.setClip(0, 0, GameMidlet.screenWidth, GameMidlet.screenHeight);
            g.clipRect(GameMidlet.screenWidth - (mainMenuImg[0].getWidth() >> 1),
                    mainMenuImgAni[0],
                    mainMenuImg[0].getWidth() >> 1,
                    mainMenuImg[0].getHeight());
            g.drawImage(mainMenuImg[0], GameMidlet.screenWidth - mainMenuImg[0].getWidth(), mainMenuImgAni[0], Graphics.LEFT | Graphics.TOP);//cover0.png

            try {
                drawClouds(g);
            } catch (Exception e) {
                System.out.println("drawCloud error:" + e);
            }
        }
        if ((introStages & 8) != 0) {
            // For the first 100 ms after the cover3 halves close, the whole screen is filled
            // white. After that, cover1 advances by its direction step on every frame.
            if (System.currentTimeMillis() - time > 100) { // жесткая задержка при анимации
                mainMenuImgAni[5] -= mainMenuImgAni[6];//x1
                mainMenuImgAni[4] -= mainMenuImgAni[7];//y1
                // A bounce: when cover1's y passes below its target while bounces remain, y is set
                // to the target plus 640 times the remaining count (5 pixels each), and the
                // vertical step is halved. With 3 bounces, cover1 restarts 15, then 10, then 5
                // pixels below the target.
                if (mainMenuImgAni[4] > mainMenuImgXY[1][1] << 7 && mainMenuImgAni[8] > 0) {
                    mainMenuImgAni[4] = (mainMenuImgXY[1][1] << 7) + 640 * mainMenuImgAni[8];
                    mainMenuImgAni[7] = mainMenuImgAni[7] >> 1;
                    mainMenuImgAni[8]--;
                }
                // After the last bounce, cover1 snaps to its exact target, which lets the equality
                // test below set bit 16.
                if (mainMenuImgAni[8] < 1) {
                    mainMenuImgAni[5] = mainMenuImgXY[1][0] << 7;
                    mainMenuImgAni[4] = mainMenuImgXY[1][1] << 7;
                }
                // x only decreases, so it is clamped at the target instead of overshooting.
                if (mainMenuImgAni[5] < mainMenuImgXY[1][0] << 7) {
                    mainMenuImgAni[5] = mainMenuImgXY[1][0] << 7;
                }
                if (mainMenuImgAni[4] == (mainMenuImgXY[1][1] << 7)
                        && mainMenuImgAni[5] == (mainMenuImgXY[1][0] << 7)) {
                    introStages |= 16;
                }
                g.setClip(0, 0, GameMidlet.screenWidth, GameMidlet.screenHeight);
                g.clipRect(mainMenuImgAni[5] >> 7, mainMenuImgAni[4] >> 7, mainMenuImg[1].getWidth(), mainMenuImg[1].getHeight());
                g.drawImage(mainMenuImg[1], mainMenuImgAni[5] >> 7, mainMenuImgAni[4] >> 7, Graphics.LEFT | Graphics.TOP);//cover1.png
            } else {
                g.setClip(0, 0, GameMidlet.screenWidth, GameMidlet.screenHeight);
                g.setColor(0xffffff);
                g.fillRect(0, 0, GameMidlet.screenWidth, GameMidlet.screenHeight);
            }
        }

        if ((introStages & 2) != 0) {
            // cover2 moves down by the frame's pixel step and clamps at its y; arriving starts the
            // cover3 halves.
            mainMenuImgAni[1] += animStep >> 7;
            if (mainMenuImgAni[1] > mainMenuImgXY[2][1]) {
                mainMenuImgAni[1] = mainMenuImgXY[2][1];
                introStages |= 4;
            }
            g.setClip(0, 0, GameMidlet.screenWidth, GameMidlet.screenHeight);
            g.clipRect(mainMenuImgXY[2][0],
                    mainMenuImgAni[1],
                    mainMenuImg[2].getWidth(),
                    mainMenuImg[2].getHeight());
            g.drawImage(mainMenuImg[2], mainMenuImgXY[2][0], mainMenuImgAni[1], Graphics.LEFT | Graphics.TOP);//cover2.png
        }

        if ((introStages & 4) != 0) {
            mainMenuImgAni[2] += animStep >> 7;
            mainMenuImgAni[3] -= animStep >> 7;
            // Each half clamps on its own, and bit 8 is set only when both are in place. time is
            // recorded once, so the 100 ms delay counts from the first frame both halves arrive.
            if (mainMenuImgAni[2] > mainMenuImgXY[3][0]) {
                mainMenuImgAni[2] = mainMenuImgXY[3][0];
            }
            if (mainMenuImgAni[3] < mainMenuImgXY[4][0]) {
                mainMenuImgAni[3] = mainMenuImgXY[4][0];
            }
            if (mainMenuImgAni[2] == mainMenuImgXY[3][0]
                    && mainMenuImgAni[3] == mainMenuImgXY[4][0]) {
                introStages |= 8;
                if (time == 0) {
                    time = System.currentTimeMillis();
                }
            }


            g.setClip(0, 0, GameMidlet.screenWidth, GameMidlet.screenHeight);
            g.clipRect(mainMenuImgAni[2],//x
                    mainMenuImgXY[3][1],//y
                    mainMenuImg[3].getWidth() >> 1,
                    mainMenuImg[3].getHeight());
            g.drawImage(mainMenuImg[3],
                    mainMenuImgAni[2], mainMenuImgXY[3][1], Graphics.LEFT | Graphics.TOP);//cover3.png

            //отрисовка второй части рисунка
            g.setClip(0, 0, GameMidlet.screenWidth, GameMidlet.screenHeight);
            g.clipRect(mainMenuImgAni[3],//x увеличение
                    mainMenuImgXY[4][1],//y
                    mainMenuImg[3].getWidth() >> 1,
                    mainMenuImg[3].getHeight());
            // The right half's clip starts at its animated x, and the image is drawn half its
            // width further left, so the image's right half fills the clip.
            g.drawImage(mainMenuImg[3], mainMenuImgAni[3] - (mainMenuImg[3].getWidth() >> 1),
                    mainMenuImgXY[4][1], Graphics.LEFT | Graphics.TOP);
        }
    }

    /**
    * Обработчик нажатия на кнопку телефона
    *
    * @param key_code - код нажатой сейчас клавиши
    * @param game_action - тип нажатия (например,стрелка влево) или 0, если не определен
    */
    public void onKeyPressed(int key_code, int game_action) {
        // Keys are ignored until the intro sets bit 16. A later press before the next tick
        // overwrites deltaKey, so only the last direction counts.
        if ((introStages & 16) == 0) {
            return;
        }

        if (key_code == Canvas.KEY_NUM2 || game_action == Canvas.UP) {
            deltaKey = -1;
        } else if (key_code == Canvas.KEY_NUM8 || game_action == Canvas.DOWN) {
            deltaKey = 1;
        } else if (key_code == Canvas.KEY_NUM5 || game_action == Canvas.FIRE) {
            actionFlag = true;
        }
    }

    /**
    * Обработчик повтора удерживаемой клавиши
    * @param key_code - код клавиши
    * @param game_action - тип нажатия или 0, если не определен
    */
    public void onKeyRepeated(int key_code, int game_action) {
    }

    /**
    * Обработчик отпускания клавиши
    * @param key_code - код клавиши
    * @param game_action - тип нажатия или 0, если не определен
    */
    public void onKeyReleased(int key_code, int game_action) {
    }

    /**
    * Обработка выбранной команды
    * @param command
    */
    public void onCommand(Command command) {
        // BACK and CANCEL raise cancelFlag and OK raises actionFlag, both consumed by tick for the
        // current state. EXIT sets scene 4 directly. Unlike key presses, commands are not gated by
        // the intro.
        switch (command.getCommandType()) {
            case Command.BACK:
            case Command.CANCEL:
                cancelFlag = true;
                break;

            case Command.OK:
                actionFlag = true;
                break;

            case Command.EXIT:
                nextScene = 4;
                sceneChanged = true;
                break;
        }
    }
}
