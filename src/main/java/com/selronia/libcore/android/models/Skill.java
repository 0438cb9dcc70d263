/*
 * Describes one skill and looks skills up in the app-wide list held by AppData.
 */
package com.selronia.libcore.android.models;

import com.selronia.libcore.android.Utils;

import java.util.List;

import net.velbeza.android.utilities.json.JsonObject;

public class Skill {
    public int id;
    public String description;
    public boolean allowNonExpiry;

    public static List<Skill> all() {
        return AppData.getInstance().skills;
    }
    
    /**
     * Linear scan that returns the first skill with this id, or null when none matches.
     */
    public static Skill skillWithID(int id) {
        for (Skill skill: all()) {
            if (id == skill.id) return skill;
        }
        
        return null;
    }
    
    /**
     * Exact, case-sensitive match on the cleaned description; the argument must be non-null
     * because equals is called on it.
     */
    public static Skill skillWithDescription(String description) {
        for (Skill skill: all()) {
            if (description.equals(skill.description)) return skill;
        }
        
        return null;
    }
    
    public Skill(JsonObject json) {
        id = json.getInt("SkillID");
        description = Utils.StringUtils.clean(json.getString("Description"));
        allowNonExpiry = json.getBoolean("AllowNonExpiry");
    }
}
