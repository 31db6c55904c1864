/*
 * Runs a kanji quiz over six fixed levels of dictionary codes. The constructor opens the
 * dictionary, loads three persisted int stores, picks the first unfinished level and refreshes the
 * day and week history; the stores must be loaded before any flag is read. createQuestion picks an
 * entry and one of six flag bits, favouring unset ones, and asks buildChoices for the target plus
 * look-alike distractors read through loadKanji. Each entry's six flags live in one byte of
 * resStore, found through indexOffset, and countLearned and updateStats add up the set bits.
 */
import java.io.IOException;
import java.util.Random;
import java.util.TimeZone;

final class KanjiGame
{
    /**
     * One row per level, with rows of different lengths (the first has 80). indexOffset and the
     * flag layout in resStore rely on these lengths and this order, so adding or removing a code
     * moves the stored flags of every later entry.
     */
    public static final short LEVELS[][] = {{
        1485, 1509, 1514, 1566, 1603, 1624, 1625, 1645, 1651, 1704, 
        1747, 1883, 1936, 2017, 2039, 2042, 2058, 2145, 2165, 2172, 
        2223, 2254, 2282, 2373, 2459, 2462, 2488, 2493, 2512, 2533, 
        2547, 2560, 2591, 2611, 2660, 2679, 2718, 2739, 2794, 2844, 
        2864, 2888, 2934, 2937, 2949, 2961, 2967, 2985, 2986, 2991, 
        3072, 3087, 3114, 3129, 3172, 3238, 3256, 3265, 3273, 3303, 
        3406, 3419, 3441, 3560, 3569, 3571, 3586, 3653, 3677, 3779, 
        3877, 4007, 4071, 4099, 4101, 4163, 4238, 4276, 4280, 4350
    }, {
        1499, 1512, 1535, 1567, 1586, 1608, 1628, 1635, 1637, 1639, 
        1643, 1669, 1678, 1680, 1695, 1699, 1707, 1740, 1749, 1763, 
        1839, 1846, 1853, 1858, 1881, 1884, 1892, 1940, 1956, 1970, 
        1973, 1988, 1994, 2038, 2094, 2100, 2122, 2182, 2183, 2193, 
        2198, 2206, 2226, 2230, 2237, 2243, 2248, 2249, 2264, 2268, 
        2300, 2307, 2321, 2326, 2336, 2340, 2352, 2394, 2406, 2427, 
        2470, 2491, 2495, 2498, 2506, 2513, 2534, 2537, 2548, 2565, 
        2587, 2606, 2620, 2640, 2652, 2684, 2712, 2740, 2801, 2826, 
        2828, 2839, 2842, 2857, 2881, 2903, 2930, 2931, 2941, 2943, 
        2971, 2980, 3007, 3012, 3023, 3047, 3093, 3132, 3133, 3147, 
        3171, 3206, 3241, 3242, 3246, 3262, 3270, 3300, 3314, 3316, 
        3319, 3333, 3368, 3408, 3415, 3420, 3446, 3448, 3459, 3469, 
        3473, 3489, 3494, 3504, 3518, 3543, 3555, 3566, 3618, 3638, 
        3639, 3665, 3695, 3719, 3826, 3846, 3865, 3878, 3891, 3919, 
        3929, 3946, 3991, 4016, 4019, 4039, 4073, 4077, 4092, 4112, 
        4116, 4119, 4121, 4142, 4178, 4184, 4207, 4228, 4233, 4358
    }, {
        1422, 1443, 1446, 1458, 1462, 1478, 1482, 1496, 1500, 1504, 
        1534, 1546, 1559, 1594, 1600, 1613, 1622, 1626, 1654, 1697, 
        1702, 1703, 1793, 1807, 1818, 1844, 1848, 1877, 1894, 1929, 
        1939, 1941, 1948, 1949, 1952, 1957, 1995, 2013, 2014, 2015, 
        2041, 2045, 2049, 2054, 2082, 2091, 2125, 2139, 2143, 2167, 
        2170, 2204, 2209, 2255, 2267, 2288, 2325, 2361, 2404, 2417, 
        2457, 2480, 2483, 2490, 2499, 2507, 2520, 2528, 2529, 2536, 
        2538, 2553, 2571, 2581, 2589, 2608, 2609, 2610, 2619, 2622, 
        2634, 2637, 2641, 2643, 2655, 2658, 2668, 2672, 2705, 2706, 
        2716, 2726, 2731, 2753, 2760, 2772, 2797, 2821, 2847, 2848, 
        2850, 2851, 2859, 2861, 2917, 2929, 2959, 3027, 3066, 3081, 
        3094, 3110, 3115, 3119, 3131, 3140, 3149, 3153, 3170, 3173, 
        3175, 3221, 3222, 3239, 3264, 3271, 3272, 3285, 3291, 3309, 
        3330, 3363, 3366, 3394, 3403, 3413, 3431, 3435, 3440, 3454, 
        3457, 3465, 3472, 3483, 3493, 3501, 3603, 3611, 3630, 3631, 
        3667, 3675, 3680, 3696, 3701, 3730, 3738, 3759, 3760, 3773, 
        3784, 3788, 3793, 3794, 3801, 3832, 3843, 3853, 3854, 3863, 
        3884, 3907, 3910, 3945, 4044, 4072, 4085, 4109, 4123, 4125, 
        4134, 4148, 4154, 4158, 4164, 4180, 4181, 4186, 4188, 4194, 
        4213, 4243, 4254, 4259, 4277, 4302, 4312, 4322, 4332, 4357
    }, {
        1415, 1447, 1451, 1453, 1456, 1472, 1474, 1494, 1544, 1552, 
        1589, 1612, 1632, 1641, 1658, 1660, 1671, 1691, 1694, 1709, 
        1716, 1729, 1739, 1801, 1802, 1826, 1834, 1841, 1859, 1863, 
        1864, 1870, 1875, 1880, 1887, 1889, 1915, 1942, 1944, 1946, 
        1954, 1962, 1968, 1978, 1979, 1981, 2005, 2016, 2084, 2086, 
        2087, 2098, 2101, 2109, 2128, 2138, 2142, 2149, 2157, 2180, 
        2200, 2246, 2250, 2260, 2270, 2305, 2335, 2374, 2388, 2407, 
        2413, 2431, 2443, 2444, 2448, 2449, 2461, 2465, 2469, 2479, 
        2485, 2486, 2489, 2508, 2521, 2532, 2540, 2550, 2563, 2595, 
        2616, 2631, 2674, 2702, 2704, 2732, 2755, 2763, 2765, 2767, 
        2773, 2786, 2787, 2833, 2854, 2927, 2935, 2950, 2955, 2962, 
        2975, 2978, 2979, 2992, 2998, 3017, 3026, 3057, 3074, 3079, 
        3107, 3112, 3120, 3121, 3126, 3152, 3167, 3198, 3212, 3249, 
        3266, 3284, 3286, 3307, 3356, 3357, 3365, 3393, 3404, 3416, 
        3427, 3439, 3467, 3492, 3495, 3509, 3512, 3516, 3585, 3587, 
        3623, 3634, 3649, 3716, 3746, 3749, 3771, 3783, 3787, 3811, 
        3812, 3814, 3819, 3850, 3873, 3881, 3897, 3902, 3906, 3909, 
        3934, 3948, 3977, 3997, 4033, 4041, 4045, 4055, 4058, 4062, 
        4124, 4141, 4190, 4195, 4200, 4223, 4235, 4262, 4270, 4273, 
        4285, 4293, 4294, 4296, 4297, 4311, 4325, 4334, 4346, 4354
    }, {
        1430, 1464, 1469, 1497, 1539, 1545, 1553, 1556, 1558, 1576, 
        1596, 1597, 1621, 1627, 1630, 1633, 1644, 1662, 1673, 1679, 
        1684, 1733, 1737, 1750, 1794, 1805, 1808, 1852, 1865, 1868, 
        1891, 1906, 1912, 1932, 1934, 1955, 1958, 1965, 1986, 2002, 
        2022, 2029, 2044, 2085, 2115, 2140, 2146, 2151, 2162, 2178, 
        2187, 2190, 2195, 2197, 2207, 2239, 2251, 2253, 2284, 2299, 
        2309, 2314, 2363, 2375, 2387, 2391, 2395, 2399, 2410, 2412, 
        2414, 2415, 2438, 2451, 2474, 2475, 2496, 2497, 2500, 2505, 
        2524, 2527, 2530, 2545, 2554, 2570, 2580, 2590, 2625, 2635, 
        2680, 2681, 2695, 2719, 2746, 2748, 2783, 2804, 2805, 2807, 
        2810, 2824, 2825, 2922, 2923, 2926, 2928, 2939, 2942, 2952, 
        2964, 2966, 2973, 2976, 2981, 2982, 3019, 3043, 3046, 3084, 
        3099, 3100, 3105, 3108, 3113, 3117, 3128, 3155, 3164, 3165, 
        3231, 3234, 3254, 3294, 3372, 3377, 3391, 3395, 3476, 3496, 
        3505, 3510, 3517, 3575, 3590, 3600, 3614, 3694, 3704, 3705, 
        3735, 3743, 3748, 3752, 3781, 3789, 3806, 3815, 3816, 3818, 
        3839, 3851, 3856, 3862, 3905, 3912, 3914, 3925, 3936, 3960, 
        3976, 3986, 3988, 4060, 4061, 4075, 4083, 4137, 4165, 4169, 
        4173, 4237, 4241, 4246, 4275
    }, {
        1468, 1477, 1481, 1510, 1542, 1571, 1575, 1667, 1696, 1731, 
        1744, 1746, 1759, 1775, 1797, 1804, 1824, 1827, 1862, 1873, 
        1874, 1893, 1910, 1938, 1974, 2000, 2004, 2021, 2031, 2108, 
        2114, 2124, 2131, 2134, 2141, 2158, 2163, 2169, 2184, 2188, 
        2199, 2203, 2238, 2256, 2262, 2291, 2295, 2316, 2318, 2334, 
        2337, 2347, 2353, 2378, 2383, 2398, 2408, 2435, 2442, 2472, 
        2492, 2511, 2517, 2518, 2519, 2522, 2544, 2582, 2583, 2597, 
        2604, 2626, 2630, 2632, 2633, 2647, 2661, 2667, 2675, 2678, 
        2698, 2703, 2711, 2715, 2723, 2724, 2738, 2792, 2800, 2813, 
        2862, 2865, 2885, 2887, 2916, 2938, 2940, 2944, 2988, 2989, 
        2997, 2999, 3000, 3024, 3054, 3060, 3063, 3071, 3082, 3092, 
        3102, 3103, 3125, 3127, 3181, 3215, 3216, 3229, 3235, 3237, 
        3240, 3267, 3268, 3283, 3292, 3301, 3315, 3323, 3332, 3407, 
        3445, 3475, 3481, 3524, 3558, 3570, 3578, 3599, 3601, 3612, 
        3619, 3621, 3627, 3628, 3706, 3718, 3726, 3732, 3740, 3855, 
        3872, 3887, 3889, 3890, 3903, 3921, 3928, 3938, 3959, 3967, 
        3973, 3979, 4018, 4022, 4050, 4074, 4088, 4126, 4140, 4160, 
        4171, 4198, 4201, 4215, 4216, 4222, 4231, 4236, 4284, 4338, 
        4355
    }};

    public RecordIntArray statStore;
    public RecordIntArray resStore;
    public RecordIntArray setStore;
    private Random random = new Random();
    private PackIndex dictionary;
    private int cursor;
    /**
     * How many leading entries of the current level questions are drawn from.
     */
    private int remaining;
    public int currentTest = -1;
    public int level;
    /**
     * Hours since the epoch in local standard time, taken when the game is built.
     */
    public int hours;
    /**
     * Hours since the previous run, from setStore slot 4, or -1 when that slot is still zero.
     */
    public int startHour;
    
    /**
     * Yields a value in [0, i) for positive i and 0 otherwise, so an empty range never divides by
     * zero.
     */
    private int nextRandom(int i)
    {
        if(i > 0)
            return Math.abs(random.nextInt()) % i;
        else
            return 0;
    }

    /**
     * grade is a 1-based level and index a position within it.
     */
    public static short getCode(int grade, int index)
    {
        return LEVELS[grade - 1][index];
    }

    /**
     * Uses the clamped 1-based level, so setLevel must have run first.
     */
    public final int getLevelSize()
    {
        return LEVELS[level - 1].length;
    }

    public final void setLevel(int i)
    {
        // Clamps to 1..LEVELS.length: 0 becomes 1 and 7 becomes 6, which also covers
        // findActiveLevel returning one past the last level.
        level = Math.max(1, Math.min(LEVELS.length, i));
        cursor = 0;
        remaining = LEVELS[level - 1].length;
    }

    private static long hoursSinceEpoch()
    {
        long l = System.currentTimeMillis();
        TimeZone timezone;
        // Adds only the raw offset, so daylight saving is ignored and an hour or day boundary
        // falls at local standard time.
        if((timezone = TimeZone.getDefault()) != null)
            l += timezone.getRawOffset();
        return l / 3600000L;
    }

    /**
     * Picks an entry and one of its six flag bits to ask about, never entry index i, and returns
     * the choices with the correct one at index answer.
     */
    public final PageGroup createQuestion(int i)
    {
        // This order must match the searching loop below; countLearned uses the same set.
        int flagBits[] = {
            1, 2, 8, 4, 16, 32
        };
        PageGroup pagegroup = null;
        int j;
        // While setStore slot 3 is zero, questions draw only from the first 40 entries.
        if(setStore.getValue(3) == 0)
        {
            cursor = 0;
            remaining = 40;
        }
        j = 0;
        // Counts the (entry, flag) pairs whose bit is still clear; with 40 entries and 5 set bits,
        // j is 235.
        for(int j1 = 0; j1 < remaining; j1++)
        {
            int k1 = getFlags(level, j1);
            for(int k = 0; k < flagBits.length; k++)
                if((k1 & flagBits[k]) == 0)
                    j++;

        }

        while(pagegroup == null || pagegroup.entryIndex == i) 
        {
            pagegroup = new PageGroup();
            // About one question in three, or every question once no bit is clear, takes a
            // uniformly random entry and flag, so learned items are still revisited.
            if(nextRandom(3) == 0 || j == 0)
            {
                pagegroup.entryIndex = nextRandom(remaining);
                pagegroup.flag = flagBits[nextRandom(flagBits.length)];
                continue;
            }

            // Takes the pick-th unset pair in the same order as the counting loop, so both loops
            // must scan entries and flagBits identically.
            int pick = nextRandom(j);
            search:
            for(int l = 0; l < remaining; l++)
            {
                int i2 = getFlags(level, l);
                for(int l1 = 0; l1 < flagBits.length; l1++)
                    if((i2 & flagBits[l1]) == 0 && pick-- == 0)
                    {
                        pagegroup.entryIndex = l;
                        pagegroup.flag = flagBits[l1];
                        break search;
                    }

            }

        }
        try
        {
            // setStore slot 5 selects four choices when zero and one otherwise.
            pagegroup.choices = buildChoices(loadKanji(getCode(level, pagegroup.entryIndex)), setStore.getValue(5) == 0 ? 4 : 1);
        }
        catch(IOException ioexception)
        {
            // choices stay unset
        }
        // The target starts at index 0; swapping it with a random slot puts the correct answer at
        // index answer.
        pagegroup.answer = nextRandom(pagegroup.choices.length);
        KanjiEntry tmp = pagegroup.choices[pagegroup.answer];
        pagegroup.choices[pagegroup.answer] = pagegroup.choices[0];
        pagegroup.choices[0] = tmp;
        return pagegroup;
    }

    /**
     * Fills slot 0 with target and each further slot with the lowest-scoring of up to three
     * candidate draws from the same level. A draw is redrawn while it duplicates an earlier
     * choice; a draw of higher grade than target ends that try without being scored. Returns null
     * if any dictionary read throws.
     */
    private KanjiEntry[] buildChoices(KanjiEntry target, int choiceCount)
    {
        KanjiEntry candidate;
        KanjiEntry[] choices;

        choices = new KanjiEntry[choiceCount];
        choices[0] = target;
        for(int ie = 1; ie < choiceCount; ie++)
        {
            // Starts at -1 so the first scored candidate of try 0 is always kept; later tries
            // replace it only with a strictly lower score.
            int score = -1;
            
            // try to find similar kanji for target
            for(int tries = 0; tries < 3; tries++)
            {
                candidate = null;
                while(candidate == null) 
                {
                    // try to find candidate
                    try
                    {
                        candidate = loadKanji(getCode(level, nextRandom(LEVELS[level - 1].length)));
                    }
                    catch(IOException ioexception)
                    {
                        return null;
                    }
                    
                    // invalid if grade higher
                    if(candidate.getGrade() > target.getGrade()) {
                        break;
                    }
                    
                    // A candidate counts as a duplicate of an earlier choice when it has the same
                    // code, shares any reading that compares equal, or shares any identical
                    // meaning string.
                    for(int prev = 0; prev < ie; prev++)
                    {
                        KanjiEntry chosen = choices[prev];
                        boolean duplicate = false;
                        Reading[] readings = candidate.getReadings();
                        Reading[] chosenReadings = chosen.getReadings();
                        String[] meanings = candidate.getMeanings();
                        String[] chosenMeanings = chosen.getMeanings();
                        if(candidate.getKanjiCode() == chosen.getKanjiCode())
                            duplicate = true;
                        else
                        {
                            if(readings != null && chosenReadings != null)
                            {
                                for(int m = 0; m < readings.length; m++)
                                {
                                    for(int n = 0; n < chosenReadings.length; n++)
                                    {
                                        if(readings[m].compare(chosenReadings[n]) != 0)
                                            continue;
                                        duplicate = true;
                                        break;
                                    }
                                    if(duplicate)
                                        break;
                                }
                            }
                            if(meanings != null && chosenMeanings != null)
                            {
                                for(int m = 0; m < meanings.length; m++)
                                {
                                    for(int n = 0; n < chosenMeanings.length; n++)
                                    {
                                        if(meanings[m].compareTo(chosenMeanings[n]) != 0)
                                            continue;
                                        duplicate = true;
                                        break;
                                    }
                                    if(duplicate)
                                        break;
                                }
                            }
                        }
                        if(duplicate)
                        {
                            candidate = null;
                            break;
                        }
                    }

                    // test candidate match
                    if(candidate != null) {
                        // Stroke difference weighs six times the radical difference: strokes 10
                        // against 8 and radicals 30 against 33 give 6*2 + 3 = 15.
                        int candidateScore = 6 * 
                            Math.abs(candidate.getStrokes() - target.getStrokes()) +
                            Math.abs(candidate.getRadical() - target.getRadical());
    
                        if(tries == 0 || candidateScore < score)
                        {
                            choices[ie] = candidate;
                            score = candidateScore;
                        }
                    }
                }
            }
        }
        return choices;
    }

    public final int countLearned(int i)
    {
        int flagBits[] = {
            1, 2, 8, 4, 16, 32
        };
        int j = 0;
        // Counts every set flag bit among the six, so a level of 80 entries tops out at 480.
        for(int k = 0; k < LEVELS[i - 1].length; k++)
        {
            int i1 = getFlags(i, k);
            for(int j1 = 0; j1 < flagBits.length; j1++)
                if((i1 & flagBits[j1]) != 0)
                    j++;

        }

        return j;
    }

    private static int indexOffset(int grade, int index)
    {
        // Adds the lengths of all earlier levels: grade 2, index 5 gives 80 + 5 = 85.
        for(int i1 = 1; i1 < grade; i1++)
            index += LEVELS[i1 - 1].length;

        return index;
    }

    public final int getFlags(int grade, int index)
    {
        int k = indexOffset(grade, index);
        // Packs four entries per int, one byte each, after six reserved slots: index 85 lands in
        // slot 21 + 6 = 27, shifted 8 bits. The higher bits still hold the later entries' bytes,
        // so callers test single bits or mask with 63.
        return resStore.getValue((k >> 2) + 6) >> ((k & 3) << 3);
    }

    /**
     * mask is a bit mask within the entry's byte: flag true sets those bits and false clears them.
     * mask must fit in eight bits or it changes the neighbouring entry's flags.
     */
    public final void setFlags(int grade, int index, int mask, boolean flag)
    {
        int l = indexOffset(grade, index);
        int j1 = (l >> 2) + 6;
        // Shifts mask into the entry's byte before setting or clearing, leaving the other three
        // entries in the slot unchanged.
        resStore.setValue(j1, flag ? resStore.getValue(j1) | mask << ((l & 3) << 3) : resStore.getValue(j1) & ~(mask << ((l & 3) << 3)));
    }

    public final int findActiveLevel()
    {
        int i, j;
        // Returns the first level having an entry without all six bits (63) set; when every level
        // is complete the loop leaves i at LEVELS.length + 1.
        for(i = 1; i <= LEVELS.length; i++)
        {
            for(j = 0; j < LEVELS[i - 1].length; j++)
            {
                if((getFlags(i, j) & 63) != 63)
                    return i;
            }

        }
        return i;
    }

    public final int getStatValue(boolean flag, int i)
    {
        // The flag argument is not used; i selects statStore slot 1 + i, so 0 is the oldest daily
        // slot.
        return statStore.getValue(1 + i);
    }

    public final KanjiEntry loadKanji(short code)
      throws IOException
    {
        KanjiEntry kanjientry = null;
        // The lookup gives a reader whose first value is a starting offset; records are then read
        // one after another from there until one matches code.
        BinaryChunkReader reader = dictionary.lookup(code, null, null, (byte) 0, (short) 0);
        int i = 0;
        if(reader == null)
        {
            System.out.println("Index open failed:" + code);
            return null;
        }
        int offset = reader.readNext();
        try
        {
            while(reader != null && offset >= 0) 
            {
                // Calls the collector on the first record and every 32nd after (i = 0, 32, 64,
                // ...), since each read allocates a new entry.
                if((i++ & 31) == 0) {
                    System.gc();
                }
                kanjientry = dictionary.readChunk(offset);
                // byteSize gives the record's length, which moves the offset to the next record.
                offset += kanjientry.byteSize();
                if (kanjientry.getKanjiCode() == code)
                    return kanjientry;
            }
        }
        catch(IOException ioexception)
        {
            System.out.println("Kanji load failed:" + code);
        }
        System.out.println("Cannot find kanji: " + code);
        return null;

    }

    public final void updateStats()
    {
        int days = (int)(hoursSinceEpoch() / 24L);
        // Adding 4 before dividing shifts where week boundaries fall: day 9 gives week 1 and day
        // 10 gives week 2.
        int week = (days + 4) / 7;
        int lastDay = statStore.getValue(0);
        int lastWeek = (lastDay + 4) / 7;
        // On a first run the stored day is zero, so the day shift becomes zero instead of the
        // whole day count.
        if (lastDay == 0)
            lastDay = days;
        statStore.setValue(0, days);
        // Shifts daily slots 1..21 left by the days elapsed, clamped so slot 21 repeats into the
        // vacated tail: after 2 days slot 1 takes slot 3 and slots 19..21 all take slot 21.
        for(int i1 = Math.max(0, days - lastDay), j1 = 1; j1 <= 21; j1++)
            statStore.setValue(j1, statStore.getValue(j1 + Math.min(21 - j1, i1)));

        // Does the same for the weekly slots 22..51, shifting by whole weeks elapsed.
        for(int k1 = Math.max(0, week - lastWeek), l1 = 1; l1 <= 30; l1++)
            statStore.setValue(21 + l1, statStore.getValue(21 + l1 + Math.min(30 - l1, k1)));

        int k = 0;
        for(int l = 1; l <= LEVELS.length; l++)
            k += countLearned(l);

        // The current learned total becomes the newest daily value (21) and newest weekly value
        // (51).
        statStore.setValue(21, k);
        statStore.setValue(51, k);
    }

    public KanjiGame()
    {
        try
        {
            dictionary = new PackIndex();
            dictionary.load("/kanji/kanji_c.dic");
        }
        catch(Exception exception)
        {
            System.out.println("Init failed");
        }
        // Slots 1 and 2 get defaults before load so they survive when no record exists yet.
        setStore = new RecordIntArray(new int[7], "set");
        setStore.setValue(1, 1);
        setStore.setValue(2, 3);
        setStore.load();
        statStore = new RecordIntArray(new int[54], "stat");
        statStore.load();
        // Six leading slots plus one int per four flag bytes, sized from the dictionary's maximum
        // value.
        resStore = new RecordIntArray(new int[LEVELS.length + ((dictionary.getMaxValue() + 3 >> 2) + 1)], "res");
        resStore.load();
        hours = (int) hoursSinceEpoch();
        // Slot 4 keeps the hour of the previous run and is overwritten right away with the current
        // hour.
        startHour = setStore.getValue(4) == 0 ? -1 : Math.max(0, hours - setStore.getValue(4));
        setStore.setValue(4, hours);

        // Flags must be loaded before this, because findActiveLevel and updateStats both read
        // resStore.
        setLevel(findActiveLevel());
        updateStats();
    }
}
