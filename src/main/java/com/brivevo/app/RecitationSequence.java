/*
 * Chooses the verse after the current one. Continuous mode steps through verses and chapters,
 * random mode jumps to verse 1 of another non-empty chapter, and single mode returns null. Unknown
 * modes become continuous.
 */
package com.brivevo.app;

import java.util.Random;

public final class RecitationSequence {
    public static String mode(String value) { return "single".equals(value) || "random".equals(value) ? value : "continuous"; }
    public static boolean atBoundary(String mode,boolean playing,boolean seeking,int position,int duration,boolean singleLoop){
        return ("single".equals(mode)||("random".equals(mode)&&singleLoop)) && playing && !seeking && duration>0 && position>=duration;
    }
    public static int[] next(String mode,int chapter,int verse,int[] counts,Random random){
        if(chapter<1||chapter>counts.length||verse<1||verse>counts[chapter-1]|| "single".equals(mode)) return null;
        if("random".equals(mode)){
            int choices=0; for(int i=0;i<counts.length;i++) if(i!=chapter-1&&counts[i]>0) choices++;
            if(choices==0) return null; int pick=random.nextInt(choices);
            // pick counts down over eligible chapters, e.g. counts {7,0,5,3}, chapter 1 and pick 1
            // pass chapter 3 and return {4,1}.
            for(int i=0;i<counts.length;i++) if(i!=chapter-1&&counts[i]>0&&pick--==0) return new int[]{i+1,1};
            return null;
        }
        if(verse<counts[chapter-1]) return new int[]{chapter,verse+1};
        return chapter<counts.length ? new int[]{chapter+1,1} : null;
    }
}
