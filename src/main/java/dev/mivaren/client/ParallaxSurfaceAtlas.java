/*
 * Maps a model face, identified by name, tint and box size, to a fixed pair of ints that locates
 * its cell in the texture atlas. uv turns these inputs into a string key and looks it up in a
 * switch of literal keys; nothing is computed beyond the key, so any change to a part's name, tint
 * or size needs a matching case. Keys not listed throw instead of falling back to a default cell.
 */
package dev.mivaren.client;

/** Deterministic atlas for every Parallax model face. */
final class ParallaxSurfaceAtlas {
    private ParallaxSurfaceAtlas() {
    }

    /**
     * Sizes are scaled by 100 and rounded before going into the key, so float error is absorbed:
     * 12.23F times 100 is not exactly 1223 in float, yet rounds to 1223. Sizes that differ by 0.01
     * or more give different keys. Each call returns a new array, so the caller may change it
     * without affecting other calls.
     */
    static int[] uv(String name, int tint, float sizeX, float sizeY, float sizeZ) {
        // Only one trailing _1 or _-1 is removed, so sleeve_1 and sleeve_-1 both become sleeve and
        // share its cell, while a suffix such as _2 stays in the name and needs its own case.
        String shape = name.replaceAll("_-?1$", "");
        // Tint, shape and the three scaled sizes are joined by colons; a face named sleeve_1 with
        // tint 0 and sizes 4.14, 12.23 and 4.14 gives 0:sleeve:414:1223:414, which resolves to
        // 161, 1.
        String key = tint + ":" + shape
                + ":" + Math.round(sizeX * 100.0F)
                + ":" + Math.round(sizeY * 100.0F)
                + ":" + Math.round(sizeZ * 100.0F);
        // Cases are sorted by the string order of their keys, which is why tints 11 and 16 are
        // listed before tint 1.
        return switch (key) {
            // The results step by 32. The first value runs 1, 33, and so on up to 481, covering
            // sixteen cells. It then starts over at 1 while the second value rises by 32, so the
            // rows sit at 1, 33, 65 and on down to 225.
            case "0:boot_seal:424:252:440" -> new int[] { 1, 1 };
            case "0:boot_sole:430:36:572" -> new int[] { 33, 1 };
            case "0:elbow:438:115:458" -> new int[] { 65, 1 };
            case "0:head_seal:410:510:814" -> new int[] { 97, 1 };
            case "0:leg_seal:416:990:416" -> new int[] { 129, 1 };
            case "0:sleeve:414:1223:414" -> new int[] { 161, 1 };
            case "0:torso_seal:752:974:498" -> new int[] { 193, 1 };
            case "0:waist:698:73:520" -> new int[] { 225, 1 };
            case "0:waist_seal:740:289:450" -> new int[] { 257, 1 };
            case "11:back_echo_high:24:56:6" -> new int[] { 289, 1 };
            case "11:back_echo_low:20:38:6" -> new int[] { 321, 1 };
            case "11:bracer_well_glow:14:72:8" -> new int[] { 353, 1 };
            // A shape is part of the key, so calf_well_glow and greave_well_glow have equal scaled
            // sizes 12:62:8 and tint 11 yet land in different cells.
            case "11:calf_well_glow:12:62:8" -> new int[] { 385, 1 };
            case "11:greave_well_glow:12:62:8" -> new int[] { 417, 1 };
            case "11:shoulder_well_glow:14:64:8" -> new int[] { 449, 1 };
            case "11:temple_well_glow:6:52:130" -> new int[] { 481, 1 };
            case "11:visor_top_glow:696:18:8" -> new int[] { 1, 33 };
            case "11:well_glint_high:10:63:7" -> new int[] { 33, 33 };
            case "11:well_glint_low:10:49:7" -> new int[] { 65, 33 };
            case "11:well_glint_mid:12:102:7" -> new int[] { 97, 33 };
            case "11:well_star_a:10:10:6" -> new int[] { 129, 33 };
            case "11:well_star_b:8:11:6" -> new int[] { 161, 33 };
            // Tint 16 appears only in this key, so any other tint-16 face reaches the default
            // branch.
            case "16:cosmic_well:298:742:22" -> new int[] { 193, 33 };
            case "1:back_fissure:72:660:20" -> new int[] { 225, 33 };
            case "1:rift_lower_seal:146:65:39" -> new int[] { 257, 33 };
            case "1:rift_upper_seal:144:62:46" -> new int[] { 289, 33 };
            case "1:shoulder_socket:212:285:392" -> new int[] { 321, 33 };
            case "1:visor_stem:78:357:40" -> new int[] { 353, 33 };
            case "1:visor_void:742:86:38" -> new int[] { 385, 33 };
            case "2:boot_toe:388:80:126" -> new int[] { 417, 33 };
            case "2:bracer_corner_heel:230:62:77" -> new int[] { 449, 33 };
            case "2:bracer_corner_high:164:158:91" -> new int[] { 481, 33 };
            case "2:bracer_corner_low:248:149:91" -> new int[] { 1, 65 };
            case "2:bracer_corner_side:43:307:336" -> new int[] { 33, 65 };
            case "2:bracer_fixed_heel:140:62:50" -> new int[] { 65, 65 };
            case "2:bracer_fixed_high:250:142:64" -> new int[] { 97, 65 };
            case "2:bracer_fixed_low:166:165:64" -> new int[] { 129, 65 };
            case "2:brow:790:64:154" -> new int[] { 161, 65 };
            case "2:calf_corner_high:150:148:75" -> new int[] { 193, 65 };
            case "2:calf_corner_low:212:142:75" -> new int[] { 225, 65 };
            case "2:calf_fixed_high:150:148:61" -> new int[] { 257, 65 };
            case "2:calf_fixed_low:88:142:61" -> new int[] { 289, 65 };
            case "2:chin:252:55:87" -> new int[] { 321, 65 };
            case "2:cuirass_heart:314:271:164" -> new int[] { 353, 65 };
            case "2:cuirass_high:370:195:115" -> new int[] { 385, 65 };
            case "2:cuirass_lower:313:158:112" -> new int[] { 417, 65 };
            case "2:cuirass_shoulder_return:68:272:363" -> new int[] { 449, 65 };
            case "2:cuirass_tip:290:118:112" -> new int[] { 481, 65 };
            case "2:cuirass_upper:370:82:164" -> new int[] { 1, 97 };
            case "2:greave_corner_high:149:154:104" -> new int[] { 33, 97 };
            case "2:greave_corner_low:201:152:104" -> new int[] { 65, 97 };
            case "2:greave_corner_side:50:306:420" -> new int[] { 97, 97 };
            case "2:greave_fixed_heel:111:63:45" -> new int[] { 129, 97 };
            case "2:greave_fixed_high:210:138:59" -> new int[] { 161, 97 };
            case "2:greave_fixed_low:111:147:59" -> new int[] { 193, 97 };
            case "2:helm_fixed_front_roof:364:66:260" -> new int[] { 225, 97 };
            case "2:helm_fixed_rear:396:334:62" -> new int[] { 257, 97 };
            case "2:helm_fixed_roof_spine:396:86:515" -> new int[] { 289, 97 };
            case "2:helm_fixed_temple_high:79:187:69" -> new int[] { 321, 97 };
            case "2:helm_fixed_temple_low:79:140:289" -> new int[] { 353, 97 };
            case "2:helm_forehead:706:148:79" -> new int[] { 385, 97 };
            case "2:helm_forehead_return:700:51:100" -> new int[] { 417, 97 };
            case "2:helm_fragment_high:79:187:591" -> new int[] { 449, 97 };
            case "2:helm_fragment_low:79:105:269" -> new int[] { 481, 97 };
            case "2:helm_fragment_rear:153:195:62" -> new int[] { 1, 129 };
            case "2:helm_fragment_rear_bevel:47:195:128" -> new int[] { 33, 129 };
            case "2:helm_fragment_roof:206:83:617" -> new int[] { 65, 129 };
            case "2:helm_fragment_roof_rear:200:100:128" -> new int[] { 97, 129 };
            case "2:hip_corner:68:183:460" -> new int[] { 129, 129 };
            case "2:knee:360:138:106" -> new int[] { 161, 129 };
            case "2:knee_lower:296:46:91" -> new int[] { 193, 129 };
            case "2:mantle_blade:332:235:111" -> new int[] { 225, 129 };
            case "2:mantle_crown:378:172:111" -> new int[] { 257, 129 };
            case "2:mantle_flank:37:241:198" -> new int[] { 289, 129 };
            case "2:mantle_heel:247:105:110" -> new int[] { 321, 129 };
            case "2:mantle_outer_return:68:272:165" -> new int[] { 353, 129 };
            case "2:mantle_tip:288:220:110" -> new int[] { 385, 129 };
            case "2:mask_cheek:155:225:105" -> new int[] { 417, 129 };
            case "2:mask_cheek_rise:110:225:130" -> new int[] { 449, 129 };
            case "2:mask_corner:75:151:243" -> new int[] { 481, 129 };
            case "2:mask_corner_lower:76:114:181" -> new int[] { 1, 161 };
            case "2:mask_jaw:225:132:84" -> new int[] { 33, 161 };
            case "2:pauldron_back:198:231:83" -> new int[] { 65, 161 };
            case "2:pauldron_face_high:288:77:87" -> new int[] { 97, 161 };
            case "2:pauldron_face_low:198:154:87" -> new int[] { 129, 161 };
            case "2:pauldron_outer:81:231:396" -> new int[] { 161, 161 };
            case "2:pauldron_roof_back:198:92:352" -> new int[] { 193, 161 };
            case "2:pauldron_roof_front:288:92:214" -> new int[] { 225, 161 };
            case "2:shoulder_back:322:231:83" -> new int[] { 257, 161 };
            case "2:shoulder_face_high:232:93:87" -> new int[] { 289, 161 };
            case "2:shoulder_face_low:322:138:87" -> new int[] { 321, 161 };
            case "2:shoulder_roof_back:322:92:336" -> new int[] { 353, 161 };
            case "2:shoulder_roof_front:232:92:230" -> new int[] { 385, 161 };
            case "2:thigh_face:318:191:58" -> new int[] { 417, 161 };
            case "2:thigh_face_tip:246:96:48" -> new int[] { 449, 161 };
            case "2:thigh_return:82:280:389" -> new int[] { 481, 161 };
            // Tint 4 starts a fresh row here at 1, 193, following on directly from the last tint-2
            // cell at 481, 161.
            case "4:abdomen:680:203:534" -> new int[] { 1, 193 };
            case "4:back_waist:284:146:56" -> new int[] { 33, 193 };
            case "4:bicep:372:344:476" -> new int[] { 65, 193 };
            case "4:boot_heel:386:120:38" -> new int[] { 97, 193 };
            case "4:boot_instep:412:158:497" -> new int[] { 129, 193 };
            case "4:bracer_core:424:391:450" -> new int[] { 161, 193 };
            case "4:calf:368:351:52" -> new int[] { 193, 193 };
            case "4:collar:660:140:535" -> new int[] { 225, 193 };
            case "4:cuirass_flank_high:55:385:486" -> new int[] { 257, 193 };
            case "4:cuirass_flank_low:40:326:472" -> new int[] { 289, 193 };
            case "4:gauntlet:424:118:432" -> new int[] { 321, 193 };
            case "4:greave_front:267:362:57" -> new int[] { 353, 193 };
            case "4:helm_jaw_return:59:162:648" -> new int[] { 385, 193 };
            case "4:helm_nape:588:162:57" -> new int[] { 417, 193 };
            case "4:helm_occipital_seal:696:152:59" -> new int[] { 449, 193 };
            case "4:helm_temple_liner:64:152:649" -> new int[] { 481, 193 };
            case "4:hip_guard:310:210:53" -> new int[] { 1, 225 };
            case "4:jaw_corner:77:147:117" -> new int[] { 33, 225 };
            case "4:jaw_seal:354:272:761" -> new int[] { 65, 225 };
            case "4:pauldron_cut:112:212:385" -> new int[] { 97, 225 };
            case "4:thigh:378:362:486" -> new int[] { 129, 225 };
            case "4:well_lining_heart:12:272:34" -> new int[] { 161, 225 };
            case "4:well_lining_tip:12:237:20" -> new int[] { 193, 225 };
            case "4:well_lining_upper:10:230:22" -> new int[] { 225, 225 };
            // Row 225 holds nine cells, from 1 to 257, so no case returns a position in that row
            // from 289 on.
            case "5:knuckle_ridge:334:34:23" -> new int[] { 257, 225 };
            // Any face whose key is not listed ends here, including one whose size changed by only
            // 0.01, and the message carries the key that was built, ready to compare with the
            // cases.
            default -> throw new IllegalArgumentException("Regenerate PARALLAX atlas: " + key);
        };
    }
}
