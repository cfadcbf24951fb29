/*
 * Pairs arrays of integer ids with int index constants that name positions inside such arrays. The
 * index constants are literal compile-time constants, while the arrays are blank finals, each
 * filled by a single assignment in the static block. Within every array the ids run in ascending
 * order. The same id can sit in more than one array: 16843173 opens both attrsGroupG and
 * attrsGroupA, and all three MiscIds values sit in attrsGroupK. An index is usable only with an
 * array longer than it.
 */
package app.res.ids;

public final class StyleableIds {
    /**
     * attrA to attrF run from 3 to 8. Index 8 fits only arrays of at least 9 entries, such as
     * attrsGroupT with 11, but not attrsGroupU, whose 8 entries end at index 7.
     */
    public static final int attrA = 3;
    public static final int attrB = 4;
    public static final int attrC = 5;
    /**
     * final fixes only the array reference. The elements stay writable, and every reader shares
     * the same array.
     */
    public static final int[] attrsGroupT;
    public static final int attrD = 6;
    public static final int attrE = 7;
    public static final int attrF = 8;
    public static final int[] attrsGroupU;
    public static final int attrH = 0;
    public static final int attrI = 1;
    public static final int attrJ = 2;
    public static final int attrL = 0;
    public static final int attrM = 1;
    public static final int[] attrsGroupG;
    public static final int[] attrsGroupL;
    public static final int attrQ = 0;
    public static final int attrR = 1;
    public static final int attrS = 2;
    public static final int attrT = 3;
    public static final int attrU = 4;
    public static final int attrW = 0;
    public static final int attrX = 1;
    public static final int attrY = 2;
    public static final int attrZ = 3;
    public static final int attrB0 = 0;
    public static final int attrC0 = 1;
    public static final int attrD0 = 2;
    public static final int attrE0 = 3;
    public static final int[] attrsGroupK;
    public static final int attrH0 = 0;
    /**
     * attrI2 is 45, so it fits only the two long arrays here: attrsGroupK with 67 entries and
     * attrsGroupH with 51.
     */
    public static final int attrI2 = 45;
    public static final int attrI0 = 1;
    public static final int[] attrsGroupV;
    /**
     * attrIndexM to attrIndexS cover 0 to 6, the seven slots of a seven-entry array such as
     * attrsGroupL, attrsGroupD or attrsGroupC.
     */
    public static final int attrIndexM = 0;
    public static final int attrIndexN = 1;
    public static final int attrIndexO = 2;
    public static final int attrIndexP = 3;
    public static final int attrIndexQ = 4;
    public static final int attrIndexR = 5;
    public static final int attrIndexS = 6;
    public static final int[] attrsGroupJ;
    public static final int attrX0 = 0;
    public static final int attrY0 = 1;
    public static final int attrZ0 = 2;
    public static final int[] attrsGroupB;
    public static final int[] attrsGroupF;
    public static final int[] attrsGroupA;
    public static final int[] attrsGroupC;
    public static final int[] attrsGroupD;
    public static final int[] attrsGroupE;
    public static final int[] attrsGroupF0;
    public static final int[] attrsGroupW;
    public static final int[] attrsGroupA0;
    public static final int[] attrsGroupH;
    public static final int[] attrsGroupG0;
    public static final int[] attrsGroupUpperK;
    public static final int[] attrsGroupUpperN;
    public static final int[] attrsGroupUpperV;
    public static final int[] attrsGroupUpperO;
    public static final int[] attrsGroupUpperP;
    public static final int[] attrsGroupUpperG;

    static {
        // Class initialization finishes every assignment below before any reader sees the class.
        // No array reads another, so the order of these assignments does not matter.
        attrsGroupG = new int[]{16843173, 16844052};
        attrsGroupL = new int[]{2130903089, 2130903090, 2130903092, 2130903256, 2130903257, 2130903258, 2130903488};
        attrsGroupT = new int[]{16842948, 16842993, 2130903283, 2130903284, 2130903285, 2130903286, 2130903287, 2130903422,
                2130903646, 2130903688, 2130903699};
        attrsGroupU = new int[]{2130903075, 2130903143, 2130903147, 2130903150, 2130903282, 2130903410, 2130903674, 2130903675};
        // Holds 67 ids, the longest array here. Appending keeps earlier positions, but inserting
        // shifts every later one, including position 45 named by attrI2.
        attrsGroupK = new int[]{2130903112, 2130903118, 2130903119, 2130903120, 2130903121, 2130903122, 2130903123, 2130903124,
                2130903125, 2130903126, 2130903127, 2130903128, 2130903231, 2130903232, 2130903235, 2130903236,
                2130903237, 2130903238, 2130903239, 2130903244, 2130903245, 2130903246, 2130903247, 2130903280,
                2130903381, 2130903382, 2130903398, 2130903399, 2130903400, 2130903401, 2130903402, 2130903403,
                2130903415, 2130903571, 2130903572, 2130903573, 2130903593, 2130903594, 2130903595, 2130903596,
                2130903597, 2130903598, 2130903599, 2130903600, 2130903601, 2130903602, 2130903603, 2130903604,
                2130903605, 2130903606, 2130903607, 2130903608, 2130903609, 2130903610, 2130903611, 2130903612,
                2130903613, 2130903614, 2130903651, 2130903652, 2130903653, 2130903655, 2130903656, 2130903657,
                2130903658, 2130903668, 2130903670};
        attrsGroupJ = new int[]{2130903560, 2130903561, 2130903562, 2130903563, 2130903564, 2130903565, 2130903566, 2130903567,
                2130903568};
        // A single entry, so only index 0 is in range.
        attrsGroupV = new int[]{2130903486};
        attrsGroupW = new int[]{16842927, 16843028, 16843029, 2130903309, 2130903310, 2130903311, 2130903312, 2130903388,
                2130903790};
        attrsGroupA0 = new int[]{16843073, 16843160, 16843746, 2130903490};
        attrsGroupB = new int[]{2130903417, 2130903702};
        attrsGroupG0 = new int[]{2130903192, 2130903550};
        // Holds 51 ids that step by one from 2130903329 to 2130903379, so position i holds
        // 2130903329 plus i; position 45, for example, holds 2130903374.
        attrsGroupH = new int[]{2130903329, 2130903330, 2130903331, 2130903332, 2130903333, 2130903334, 2130903335, 2130903336,
                2130903337, 2130903338, 2130903339, 2130903340, 2130903341, 2130903342, 2130903343, 2130903344,
                2130903345, 2130903346, 2130903347, 2130903348, 2130903349, 2130903350, 2130903351, 2130903352,
                2130903353, 2130903354, 2130903355, 2130903356, 2130903357, 2130903358, 2130903359, 2130903360,
                2130903361, 2130903362, 2130903363, 2130903364, 2130903365, 2130903366, 2130903367, 2130903368,
                2130903369, 2130903370, 2130903371, 2130903372, 2130903373, 2130903374, 2130903375, 2130903376,
                2130903377, 2130903378, 2130903379};
        attrsGroupUpperG = new int[]{16843583, 16843584, 2130903230};
        attrsGroupUpperO = new int[]{2130903177, 2130903288, 2130903385, 2130903583, 2130903589, 2130903592, 2130903640, 2130903641,
                2130903647, 2130903683, 2130903686, 2130903687, 2130903749, 2130903750, 2130903751, 2130903752};
        attrsGroupUpperK = new int[]{2130903551, 2130903654};
        attrsGroupUpperP = new int[]{2130903510, 2130903642, 2130903643, 2130903644, 2130903645};
        attrsGroupUpperN = new int[]{2130903409, 2130903489};
        attrsGroupF0 = new int[]{2130903412, 2130903789};
        attrsGroupUpperV = new int[]{2130903664, 2130903665, 2130903666, 2130903667};
        attrsGroupF = new int[]{16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048,
                16844049, 16844050, 16844051};
        attrsGroupE = new int[]{16844082, 16844083, 16844095, 16844143, 16844144, 2130903313, 2130903323, 2130903324, 2130903325,
                2130903787};
        attrsGroupD = new int[]{2130903316, 2130903317, 2130903318, 2130903319, 2130903320, 2130903321, 2130903322};
        attrsGroupC = new int[]{16842931, 2130903423, 2130903424, 2130903425, 2130903472, 2130903482, 2130903483};
        attrsGroupA = new int[]{16843173, 16843551, 2130903082};
    }
}
