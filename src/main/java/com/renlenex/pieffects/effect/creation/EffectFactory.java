/*
 * Maps effect names to constructors and builds ready-to-use Effect objects from a name. A static
 * table is filled once when the class initializes. It ties each string key to a small anonymous
 * instantiator whose create method calls one effect constructor with the caller's EffectsContext.
 * createEffect looks the name up, builds a new effect, hands it the resources map and then the
 * options map, and returns it. Several keys lead to the same effect class, so two names can yield
 * objects of one type that differ only through the context, resources and options the caller
 * supplies.
 */
package com.renlenex.pieffects.effect.creation;

import com.renlenex.pieffects.EffectsContext;
import com.renlenex.pieffects.effect.AcquarellEffect;
import com.renlenex.pieffects.effect.AdjustToolEffect;
import com.renlenex.pieffects.effect.AutoColorCorrectionEffect;
import com.renlenex.pieffects.effect.BWCrossEffect;
import com.renlenex.pieffects.effect.BWHDREffect;
import com.renlenex.pieffects.effect.BWOrtonEffect;
import com.renlenex.pieffects.effect.BWVintageEffect;
import com.renlenex.pieffects.effect.Bathroom1Effect;
import com.renlenex.pieffects.effect.Bathroom2Effect;
import com.renlenex.pieffects.effect.BlackAndWhiteEffect;
import com.renlenex.pieffects.effect.BleachingEffect;
import com.renlenex.pieffects.effect.BlemishFixEffect;
import com.renlenex.pieffects.effect.CaricatureEffect;
import com.renlenex.pieffects.effect.CartoonizerEffect;
import com.renlenex.pieffects.effect.CineramaEffect;
import com.renlenex.pieffects.effect.ColorEffect;
import com.renlenex.pieffects.effect.ColorEyeEffect;
import com.renlenex.pieffects.effect.ColorEyeOvalEffect;
import com.renlenex.pieffects.effect.ColorGradientEffect;
import com.renlenex.pieffects.effect.ColorGridEffect;
import com.renlenex.pieffects.effect.ColorReplaceEffect;
import com.renlenex.pieffects.effect.ColorSplashEffect;
import com.renlenex.pieffects.effect.ColoredDotsEffect;
import com.renlenex.pieffects.effect.ColorizeEffect;
import com.renlenex.pieffects.effect.ComicBoomEffect;
import com.renlenex.pieffects.effect.ContoursEffect;
import com.renlenex.pieffects.effect.ConvolutionEffect;
import com.renlenex.pieffects.effect.CrossProcessEffect;
import com.renlenex.pieffects.effect.CrossProcessingEffect;
import com.renlenex.pieffects.effect.CylinderMirroring;
import com.renlenex.pieffects.effect.DispersionEffect;
import com.renlenex.pieffects.effect.DuskEffect;
import com.renlenex.pieffects.effect.Effect;
import com.renlenex.pieffects.effect.Effect12;
import com.renlenex.pieffects.effect.Effect13;
import com.renlenex.pieffects.effect.Effect14;
import com.renlenex.pieffects.effect.Effect24;
import com.renlenex.pieffects.effect.Effect4;
import com.renlenex.pieffects.effect.Effect40;
import com.renlenex.pieffects.effect.Effect7;
import com.renlenex.pieffects.effect.EmbossEffect;
import com.renlenex.pieffects.effect.Fattal1Effect;
import com.renlenex.pieffects.effect.Fattal2Effect;
import com.renlenex.pieffects.effect.FilmEffect;
import com.renlenex.pieffects.effect.FishEyeEffect;
import com.renlenex.pieffects.effect.FocalZoomEffect;
import com.renlenex.pieffects.effect.GrannysPaperEffect;
import com.renlenex.pieffects.effect.HDREffect;
import com.renlenex.pieffects.effect.HalftoneDotsEffect;
import com.renlenex.pieffects.effect.HolgaOneEffect;
import com.renlenex.pieffects.effect.HolgaTwoEffect;
import com.renlenex.pieffects.effect.HueEffect;
import com.renlenex.pieffects.effect.InterweavingStripsEffect;
import com.renlenex.pieffects.effect.InvertEffect;
import com.renlenex.pieffects.effect.LensBlurEffect;
import com.renlenex.pieffects.effect.LomoEffect;
import com.renlenex.pieffects.effect.MaskEffect;
import com.renlenex.pieffects.effect.MirrorEffect;
import com.renlenex.pieffects.effect.MotionBlurEffect;
import com.renlenex.pieffects.effect.NegativeEffect;
import com.renlenex.pieffects.effect.NeonColaEffect;
import com.renlenex.pieffects.effect.NoiseReductionEffect;
import com.renlenex.pieffects.effect.NoneEffect;
import com.renlenex.pieffects.effect.OilEffect;
import com.renlenex.pieffects.effect.OilPainting;
import com.renlenex.pieffects.effect.OilPaintingC;
import com.renlenex.pieffects.effect.OrtonEffect;
import com.renlenex.pieffects.effect.PastelEffect;
import com.renlenex.pieffects.effect.PencilEffect;
import com.renlenex.pieffects.effect.PixelizeEffect;
import com.renlenex.pieffects.effect.PolygonizeEffect;
import com.renlenex.pieffects.effect.PopartEffect;
import com.renlenex.pieffects.effect.PopartUnitedColorsEffect;
import com.renlenex.pieffects.effect.PosterizeEffect;
import com.renlenex.pieffects.effect.RadialBlurEffect;
import com.renlenex.pieffects.effect.RedeyeEffect;
import com.renlenex.pieffects.effect.SeafoamLightCrossEffect;
import com.renlenex.pieffects.effect.SelectiveAdjustEffect;
import com.renlenex.pieffects.effect.SepiaEffect;
import com.renlenex.pieffects.effect.SharpenDodgerEffect;
import com.renlenex.pieffects.effect.ShearEffect;
import com.renlenex.pieffects.effect.SketchUp;
import com.renlenex.pieffects.effect.SketcherEffect;
import com.renlenex.pieffects.effect.SmartBlurEffect;
import com.renlenex.pieffects.effect.SnowEffect;
import com.renlenex.pieffects.effect.SoftenEffect;
import com.renlenex.pieffects.effect.SolarizationEffect;
import com.renlenex.pieffects.effect.StencilerEffect;
import com.renlenex.pieffects.effect.SunlesstanEffect;
import com.renlenex.pieffects.effect.SwirledEffect;
import com.renlenex.pieffects.effect.TeethWhitenEffect;
import com.renlenex.pieffects.effect.TintsAndTemperature;
import com.renlenex.pieffects.effect.TinyPlanetEffect;
import com.renlenex.pieffects.effect.TranquilEffect;
import com.renlenex.pieffects.effect.UnitedColors;
import com.renlenex.pieffects.effect.VignetteEffect;
import com.renlenex.pieffects.effect.VignetteOrchidEffect;
import com.renlenex.pieffects.effect.VintageEffect;
import com.renlenex.pieffects.effect.VintageIvoryEffect;
import com.renlenex.pieffects.effect.WarmingAmberEffect;
import com.renlenex.pieffects.effect.WaterEffect;
import com.renlenex.pieffects.effect.YesterColorEffect;
import com.renlenex.pieffects.effect.ZoomEyeEffect;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds no instance state: every instance reads the same static creators table, so all factories
 * resolve names identically and creating more of them adds nothing but the object itself. It
 * supplies the createEffect method declared through EffectFactory2.
 */
public class EffectFactory implements EffectFactory2 {

    /**
     * Private constructor-like callback, so this table is the only route by which a name becomes
     * an effect; each implementation here uses only the context it is given and returns a freshly
     * constructed effect.
     */
    private interface EffectInstantiator {
        /**
         * Receives the context passed into createEffect unchanged; the effect name is not passed
         * along, so an effect cannot learn which key it was created under.
         */
        Effect create(EffectsContext context);
    }

    /**
     * Lookup table from effect name to instantiator, filled by the instance initializer of an
     * anonymous HashMap subclass, which runs once while this class is initialized. After that, the
     * only use in this class is the get in createEffect, so the map is not changed at run time.
     * Keys are matched with String.equals, so spelling and case must match exactly: Teethwhiten
     * finds an entry, TeethWhiten does not. The 130 is only the initial capacity; a HashMap grows
     * if more entries are added.
     */
    private static final Map<String, EffectInstantiator> creators = new HashMap<String, EffectInstantiator>(130) {{
        put("None", new EffectInstantiator() {
            @Override
            public Effect create(EffectsContext context) {
                // The None key still builds a real NoneEffect object, so a caller asking for no
                // effect goes through the same create, initialize and configure sequence as every
                // other name instead of receiving null.
                return new NoneEffect(context);
            }
        });

        //Blur Effects

        put("LensBlur", new EffectInstantiator() {
            @Override
            public Effect create(EffectsContext context) {
                // Blur group: each entry maps one name to one class, except that the blur class
                // behind MotionBlur is reachable under a second key further down.
                return new LensBlurEffect(context);
            }
        });
        // MotionBlur and the later Motion key both build MotionBlurEffect; each key has its own
        // instantiator, so changing the class for one leaves the other alias as it was, and both
        // must be edited to keep them in step.
        put("MotionBlur", new EffectInstantiator() {
            @Override
            public Effect create(EffectsContext context) {
                return new MotionBlurEffect(context);
            }
        });
        put("SmartBlur", new EffectInstantiator() {
            @Override
            public Effect create(EffectsContext context) {
                return new SmartBlurEffect(context);
            }
        });
        // The key is SoftenBlur but the class is SoftenEffect; callers must pass the key, not a
        // name derived from the class.
        put("SoftenBlur", new EffectInstantiator() {
            @Override
            public Effect create(EffectsContext context) {
                return new SoftenEffect(context);
            }
        });
        // FocalZoom sits among the blur names, but placement inside the initializer has no effect
        // on lookups; the order of puts matters only when a key is put more than once, as with
        // Popart1 below.
        put("FocalZoom", new EffectInstantiator() {
            @Override
            public Effect create(EffectsContext context) {
                return new FocalZoomEffect(context);
            }
        });

        // Keys from here on carry no group comment. WarmAmber builds WarmingAmberEffect, another
        // case where the key and the class name differ.
        put("WarmAmber", new EffectInstantiator() {
            @Override
            public Effect create(EffectsContext context) {
                return new WarmingAmberEffect(context);
            }
        });
        put("WaterColor", new EffectInstantiator() {
            @Override
            public Effect create(EffectsContext context) {
                // WaterColor builds AcquarellEffect, so a search for the key text will not find
                // the class by name.
                return new AcquarellEffect(context);
            }
        });
        put("VintageIvory", new EffectInstantiator() {
            @Override
            public Effect create(EffectsContext context) {
                return new VintageIvoryEffect(context);
            }
        });
        // Vintage and VintageIvory are separate keys with separate classes, VintageEffect and
        // VintageIvoryEffect; a shorter key is not a prefix match for a longer one.
        put("Vintage", new EffectInstantiator() {
            @Override
            public Effect create(EffectsContext context) {
                return new VintageEffect(context);
            }
        });
        put("Vignette", new EffectInstantiator() {
            @Override
            public Effect create(EffectsContext context) {
                return new VignetteEffect(context);
            }
        });
        // VignetteOrchid builds its own VignetteOrchidEffect rather than reusing the
        // VignetteEffect built for Vignette.
        put("VignetteOrchid", new EffectInstantiator() {
            @Override
            public Effect create(EffectsContext context) {
                return new VignetteOrchidEffect(context);
            }
        });
        put("YesterColor", new EffectInstantiator() {
            @Override
            public Effect create(EffectsContext context) {
                return new YesterColorEffect(context);
            }
        });
        put("Tranquil", new EffectInstantiator() {
            @Override
            public Effect create(EffectsContext context) {
                return new TranquilEffect(context);
            }
        });
        // UnitedColors1 to UnitedColors4 all build the same UnitedColors class from the context
        // alone. Because create never sees the key, the four variants can differ only through what
        // the caller supplies. Trace: createEffect("UnitedColors3", ctx, r, o) runs new
        // UnitedColors(ctx), then initialize(r), then onConfigure(o), exactly as for
        // UnitedColors1.
        put("UnitedColors1", new EffectInstantiator() {
            @Override
            public Effect create(EffectsContext context) {
                return new UnitedColors(context);
            }
        });
        put("UnitedColors2", new EffectInstantiator() {
            @Override
            public Effect create(EffectsContext context) {
                return new UnitedColors(context);
            }
        });
        put("UnitedColors3", new EffectInstantiator() {
            @Override
            public Effect create(EffectsContext context) {
                return new UnitedColors(context);
            }
        });
        put("UnitedColors4", new EffectInstantiator() {
            @Override
            public Effect create(EffectsContext context) {
                return new UnitedColors(context);
            }
        });
        // TintsAndTemperature is one of the few keys that equals its class name exactly.
        put("TintsAndTemperature", new EffectInstantiator() {
            @Override
            public Effect create(EffectsContext context) {
                return new TintsAndTemperature(context);
            }
        });

        // SunlessTan maps to SunlesstanEffect, whose name differs in letter case from the key.
        put("SunlessTan", new EffectInstantiator() {
            @Override
            public Effect create(EffectsContext context) {
                return new SunlesstanEffect(context);
            }
        });

        //Stencil effects
        put("Stenciler1", new EffectInstantiator() {
            // Stenciler1 through Stenciler8 are eight keys for one StencilerEffect class; as with
            // UnitedColors, any difference between them has to arrive through the arguments given
            // to createEffect, because the instantiator receives only the context.
            @Override
            public Effect create(EffectsContext context) {
                return new StencilerEffect(context);
            }
        });
        put("Stenciler2", new EffectInstantiator() {
            @Override
            public Effect create(EffectsContext context) {
                return new StencilerEffect(context);
            }
        });
        put("Stenciler3", new EffectInstantiator() {
            @Override
            public Effect create(EffectsContext context) {
                return new StencilerEffect(context);
            }
        });
        put("Stenciler4", new EffectInstantiator() {
            @Override
            public Effect create(EffectsContext context) {
                return new StencilerEffect(context);
            }
        });
        put("Stenciler5", new EffectInstantiator() {
            @Override
            public Effect create(EffectsContext context) {
                return new StencilerEffect(context);
            }
        });
        put("Stenciler6", new EffectInstantiator() {
            @Override
            public Effect create(EffectsContext context) {
                return new StencilerEffect(context);
            }
        });
        put("Stenciler7", new EffectInstantiator() {
            @Override
            public Effect create(EffectsContext context) {
                return new StencilerEffect(context);
            }
        });
        put("Stenciler8", new EffectInstantiator() {
            @Override
            public Effect create(EffectsContext context) {
                return new StencilerEffect(context);
            }
        });
        // Plain Sketcher builds SketchUp, while Sketcher1 and Sketcher2 below build
        // SketcherEffect, so the unnumbered key yields a different class than its numbered
        // siblings.
        put("Sketcher", new EffectInstantiator() {
            @Override
            public Effect create(EffectsContext context) {
                return new SketchUp(context);
            }
        });
        put("Sketcher1", new EffectInstantiator() {
            @Override
            public Effect create(EffectsContext context) {
                return new SketcherEffect(context);
            }
        });
        put("Sketcher2", new EffectInstantiator() {
            @Override
            public Effect create(EffectsContext context) {
                return new SketcherEffect(context);
            }
        });

        // SharpenDodger and Shear are single-key entries: one name, one class, no aliases
        // elsewhere in the table.
        put("SharpenDodger", new EffectInstantiator() {
            @Override
            public Effect create(EffectsContext context) {
                return new SharpenDodgerEffect(context);
            }
        });
        put("Shear", new EffectInstantiator() {
            @Override
            public Effect create(EffectsContext context) {
                return new ShearEffect(context);
            }
        });


        // The entries that follow mix painting, colour and distortion effects without grouping; a
        // HashMap keeps no insertion order, so this layout does not influence lookups.
        put("Polygonize", new EffectInstantiator() {
            @Override
            public Effect create(EffectsContext context) {
                return new PolygonizeEffect(context);
            }
        });
        put("Posterize", new EffectInstantiator() {
            @Override
            public Effect create(EffectsContext context) {
                return new PosterizeEffect(context);
            }
        });
        // RadialBlur is registered outside the blur group at the top but is reached by name like
        // any other key.
        put("RadialBlur", new EffectInstantiator() {
            @Override
            public Effect create(EffectsContext context) {
                return new RadialBlurEffect(context);
            }
        });
        put("HalftoneDots", new EffectInstantiator() {
            @Override
            public Effect create(EffectsContext context) {
                return new HalftoneDotsEffect(context);
            }
        });
        // Motion is a second name for MotionBlurEffect, the same class built under MotionBlur;
        // each call still gets a new instance.
        put("Motion", new EffectInstantiator() {
            @Override
            public Effect create(EffectsContext context) {
                return new MotionBlurEffect(context);
            }
        });
        // PastelPerfect builds PastelEffect; the key carries a word the class name does not.
        put("PastelPerfect", new EffectInstantiator() {
            @Override
            public Effect create(EffectsContext context) {
                return new PastelEffect(context);
            }
        });
        // ComicBoom, Bleaching, GrannysPaper and NeonCola each map to a dedicated class of
        // matching name.
        put("ComicBoom", new EffectInstantiator() {
            @Override
            public Effect create(EffectsContext context) {
                return new ComicBoomEffect(context);
            }
        });
        put("Bleaching", new EffectInstantiator() {
            @Override
            public Effect create(EffectsContext context) {
                return new BleachingEffect(context);
            }
        });
        put("GrannysPaper", new EffectInstantiator() {
            @Override
            public Effect create(EffectsContext context) {
                return new GrannysPaperEffect(context);
            }
        });
        put("NeonCola", new EffectInstantiator() {
            @Override
            public Effect create(EffectsContext context) {
                return new NeonColaEffect(context);
            }
        });

        put("Contours", new EffectInstantiator() {
            @Override
            public Effect create(EffectsContext context) {
                return new ContoursEffect(context);
            }
        });
        // Contours and Pencil are separate keys with separate classes, ContoursEffect and
        // PencilEffect.
        put("Pencil", new EffectInstantiator() {
            @Override
            public Effect create(EffectsContext context) {
                return new PencilEffect(context);
            }
        });


        // Oil builds OilEffect, a class distinct from the OilPainting and OilPaintingC pair chosen
        // under the OilPainting key further down.
        put("Oil", new EffectInstantiator() {
            @Override
            public Effect create(EffectsContext context) {
                return new OilEffect(context);
            }
        });
        put("Cartoonizer", new EffectInstantiator() {
            @Override
            public Effect create(EffectsContext context) {
                return new CartoonizerEffect(context);
            }
        });
        // Fattal1 and Fattal2 each have their own class, unlike the numbered UnitedColors and
        // Stenciler keys that share one class per family.
        put("Fattal1", new EffectInstantiator() {
            @Override
            public Effect create(EffectsContext context) {
                return new Fattal1Effect(context);
            }
        });
        put("Fattal2", new EffectInstantiator() {
            @Override
            public Effect create(EffectsContext context) {
                return new Fattal2Effect(context);
            }
        });
        put("SeafoamLightCross", new EffectInstantiator() {
            @Override
            public Effect create(EffectsContext context) {
                return new SeafoamLightCrossEffect(context);
            }
        });

        // The numbered Effect keys (Effect7, Effect24, Effect40, Effect14, Effect13, Effect4,
        // Effect12) use the class name itself as the key, each mapping to the class of that name.
        put("Effect7", new EffectInstantiator() {
            @Override
            public Effect create(EffectsContext context) {
                return new Effect7(context);
            }
        });
        put("Effect24", new EffectInstantiator() {
            @Override
            public Effect create(EffectsContext context) {
                return new Effect24(context);
            }
        });
        // Cinerama and Dusk map to CineramaEffect and DuskEffect, placed among the numbered Effect
        // keys with no bearing on lookup.
        put("Cinerama", new EffectInstantiator() {
            @Override
            public Effect create(EffectsContext context) {
                return new CineramaEffect(context);
            }
        });
        put("Dusk", new EffectInstantiator() {
            @Override
            public Effect create(EffectsContext context) {
                return new DuskEffect(context);
            }
        });
        put("Effect40", new EffectInstantiator() {
            @Override
            public Effect create(EffectsContext context) {
                return new Effect40(context);
            }
        });
        put("Effect14", new EffectInstantiator() {
            @Override
            public Effect create(EffectsContext context) {
                return new Effect14(context);
            }
        });
        put("Effect13", new EffectInstantiator() {
            @Override
            public Effect create(EffectsContext context) {
                return new Effect13(context);
            }
        });
        put("Effect4", new EffectInstantiator() {
            @Override
            public Effect create(EffectsContext context) {
                return new Effect4(context);
            }
        });
        put("Effect12", new EffectInstantiator() {
            @Override
            public Effect create(EffectsContext context) {
                return new Effect12(context);
            }
        });
        // CrossProcess and CrossProcessing are distinct keys with distinct classes; a name that
        // differs by the ending selects the other effect instead of failing.
        put("CrossProcess", new EffectInstantiator() {
            @Override
            public Effect create(EffectsContext context) {
                return new CrossProcessEffect(context);
            }
        });
        put("CrossProcessing", new EffectInstantiator() {
            @Override
            public Effect create(EffectsContext context) {
                return new CrossProcessingEffect(context);
            }
        });

        // Orton builds OrtonEffect, while BWOrton below has its own BWOrtonEffect; the
        // black-and-white form is a separate class, not an option of this one.
        put("Orton", new EffectInstantiator() {
            @Override
            public Effect create(EffectsContext context) {
                return new OrtonEffect(context);
            }
        });
        put("Lomo", new EffectInstantiator() {
            @Override
            public Effect create(EffectsContext context) {
                return new LomoEffect(context);
            }
        });

        // Black-and-white variants follow; most have a dedicated class, though BWFilm reuses
        // FilmEffect and BWColor, further down, builds the generic ColorEffect.
        put("BlackAndWhite", new EffectInstantiator() {
            @Override
            public Effect create(EffectsContext context) {
                return new BlackAndWhiteEffect(context);
            }
        });
        put("BWCross", new EffectInstantiator() {
            @Override
            public Effect create(EffectsContext context) {
                return new BWCrossEffect(context);
            }
        });

        put("BWVintage", new EffectInstantiator() {
            @Override
            public Effect create(EffectsContext context) {
                return new BWVintageEffect(context);
            }
        });
        put("BWOrton", new EffectInstantiator() {
            @Override
            public Effect create(EffectsContext context) {
                return new BWOrtonEffect(context);
            }
        });
        // Film and BWFilm both build FilmEffect; nothing in the instantiator distinguishes the
        // colour form from the black-and-white form, since create sees only the context.
        put("Film", new EffectInstantiator() {
            @Override
            public Effect create(EffectsContext context) {
                return new FilmEffect(context);
            }
        });

        put("BWFilm", new EffectInstantiator() {
            @Override
            public Effect create(EffectsContext context) {
                return new FilmEffect(context);
            }
        });

        // BWHDR has its own BWHDREffect, while HDROne and HDRTwo below share HDREffect.
        put("BWHDR", new EffectInstantiator() {
            @Override
            public Effect create(EffectsContext context) {
                return new BWHDREffect(context);
            }
        });
        // HDROne and HDRTwo construct the same HDREffect from the same context, so any difference
        // between them comes from resources or options.
        put("HDROne", new EffectInstantiator() {
            @Override
            public Effect create(EffectsContext context) {
                return new HDREffect(context);
            }
        });
        put("HDRTwo", new EffectInstantiator() {
            @Override
            public Effect create(EffectsContext context) {
                return new HDREffect(context);
            }
        });
        put("Sepia", new EffectInstantiator() {
            @Override
            public Effect create(EffectsContext context) {
                return new SepiaEffect(context);
            }
        });
        // First registration of Popart1; the same key is put again further down, and that later
        // put replaces this entry in the map.
        put("Popart1", new EffectInstantiator() {
            @Override
            public Effect create(EffectsContext context) {
                return new PopartEffect(context);
            }
        });
        put("ColorGradient", new EffectInstantiator() {
            @Override
            public Effect create(EffectsContext context) {
                return new ColorGradientEffect(context);
            }
        });
        // Holgaart4 builds HolgaOneEffect and Holgaart1, just below, builds HolgaTwoEffect; the
        // digit in a key does not correspond to the word in the class name.
        put("Holgaart4", new EffectInstantiator() {
            @Override
            public Effect create(EffectsContext context) {
                return new HolgaOneEffect(context);
            }
        });
        put("Holgaart1", new EffectInstantiator() {
            @Override
            public Effect create(EffectsContext context) {
                return new HolgaTwoEffect(context);
            }
        });

        // PopartUnitedColors has its own PopartUnitedColorsEffect, separate from both PopartEffect
        // and UnitedColors.
        put("PopartUnitedColors", new EffectInstantiator() {
            @Override
            public Effect create(EffectsContext context) {
                return new PopartUnitedColorsEffect(context);
            }
        });
        // Convolution and Emboss map to ConvolutionEffect and EmbossEffect, one class each.
        put("Convolution", new EffectInstantiator() {
            @Override
            public Effect create(EffectsContext context) {
                return new ConvolutionEffect(context);
            }
        });
        put("Emboss", new EffectInstantiator() {
            @Override
            public Effect create(EffectsContext context) {
                return new EmbossEffect(context);
            }
        });
        // Second put for Popart1: HashMap.put replaces the value stored earlier, so this
        // instantiator is the one createEffect uses. Both build PopartEffect with the context
        // alone, so the returned effect has the same type either way; Popart2 further down is
        // another key for that class.
        put("Popart1", new EffectInstantiator() {
            @Override
            public Effect create(EffectsContext context) {
                return new PopartEffect(context);
            }
        });

        // The key is Mirrors, plural, and builds MirrorEffect; Mirror without the s has no entry
        // and would fail in createEffect.
        put("Mirrors", new EffectInstantiator() {
            @Override
            public Effect create(EffectsContext context) {
                return new MirrorEffect(context);
            }
        });

        put("Pixelize", new EffectInstantiator() {
            @Override
            public Effect create(EffectsContext context) {
                return new PixelizeEffect(context);
            }
        });
        // Caricature, FishEye and Swirled each map to one matching class.
        put("Caricature", new EffectInstantiator() {
            @Override
            public Effect create(EffectsContext context) {
                return new CaricatureEffect(context);
            }
        });
        put("FishEye", new EffectInstantiator() {
            @Override
            public Effect create(EffectsContext context) {
                return new FishEyeEffect(context);
            }
        });
        put("Swirled", new EffectInstantiator() {
            @Override
            public Effect create(EffectsContext context) {
                return new SwirledEffect(context);
            }
        });

        // CylinderMirror builds CylinderMirroring, a class without the Effect suffix that is still
        // returned as an Effect like the rest.
        put("CylinderMirror", new EffectInstantiator() {
            @Override
            public Effect create(EffectsContext context) {
                return new CylinderMirroring(context);
            }
        });

        // Bathroom1 and Bathroom2 are backed by two different classes, Bathroom1Effect and
        // Bathroom2Effect.
        put("Bathroom1", new EffectInstantiator() {
            @Override
            public Effect create(EffectsContext context) {
                return new Bathroom1Effect(context);
            }
        });
        put("Bathroom2", new EffectInstantiator() {
            @Override
            public Effect create(EffectsContext context) {
                return new Bathroom2Effect(context);
            }
        });
        // Water builds WaterEffect, unrelated to the WaterColor key, which builds AcquarellEffect.
        put("Water", new EffectInstantiator() {
            @Override
            public Effect create(EffectsContext context) {
                return new WaterEffect(context);
            }
        });

        //Enhance Effects
        put("NoiseReduction", new EffectInstantiator() {
            // Enhance group: retouching and colour adjustments, mostly one key per class, with a
            // few keys reusing classes defined for other names.
            @Override
            public Effect create(EffectsContext context) {
                return new NoiseReductionEffect(context);
            }
        });
        // FaceFix reuses SmartBlurEffect, the class behind the SmartBlur key, so two names in
        // different groups yield the same type.
        put("FaceFix", new EffectInstantiator() {
            @Override
            public Effect create(EffectsContext context) {
                return new SmartBlurEffect(context);
            }
        });
        put("BlemishFix", new EffectInstantiator() {
            @Override
            public Effect create(EffectsContext context) {
                return new BlemishFixEffect(context);
            }
        });
        put("Redeye", new EffectInstantiator() {
            @Override
            public Effect create(EffectsContext context) {
                return new RedeyeEffect(context);
            }
        });
        // The key is spelled Teethwhiten with a lower-case w, while the class is
        // TeethWhitenEffect; lookups must use the key's exact case.
        put("Teethwhiten", new EffectInstantiator() {
            @Override
            public Effect create(EffectsContext context) {
                return new TeethWhitenEffect(context);
            }
        });
        // SelectiveAdjustment builds SelectiveAdjustEffect, so the key is longer than the class
        // stem.
        put("SelectiveAdjustment", new EffectInstantiator() {
            @Override
            public Effect create(EffectsContext context) {
                return new SelectiveAdjustEffect(context);
            }
        });
        // ColorSplash and ColorReplace map to ColorSplashEffect and ColorReplaceEffect, one class
        // each.
        put("ColorSplash", new EffectInstantiator() {
            @Override
            public Effect create(EffectsContext context) {
                return new ColorSplashEffect(context);
            }
        });
        put("ColorReplace", new EffectInstantiator() {
            @Override
            public Effect create(EffectsContext context) {
                return new ColorReplaceEffect(context);
            }
        });
        put("OilPainting", new EffectInstantiator() {
            @Override
            public Effect create(EffectsContext context) {

                // The only entry whose class depends on the context: isDeviceSupported is called
                // on every create, giving OilPainting when it returns true and OilPaintingC
                // otherwise. The choice is not cached, so the same key can return different
                // classes for different contexts.
                return context.isDeviceSupported() ? new OilPainting(context) : new OilPaintingC(context);
            }
        });

        // Brightness, BWColor, Contrast and Saturation all construct the generic ColorEffect; the
        // key is dropped here, so which adjustment the effect applies has to come from the
        // context, resources or options the caller supplies.
        put("Brightness", new EffectInstantiator() {
            @Override
            public Effect create(EffectsContext context) {
                return new ColorEffect(context);
            }
        });
        put("BWColor", new EffectInstantiator() {
            @Override
            public Effect create(EffectsContext context) {
                return new ColorEffect(context);
            }
        });
        // Colorize builds its own ColorizeEffect, not the shared ColorEffect used by Brightness
        // and its siblings.
        put("Colorize", new EffectInstantiator() {
            @Override
            public Effect create(EffectsContext context) {
                return new ColorizeEffect(context);
            }
        });
        put("Contrast", new EffectInstantiator() {
            @Override
            public Effect create(EffectsContext context) {
                return new ColorEffect(context);
            }
        });
        // Hue builds HueEffect, a separate class from the shared ColorEffect.
        put("Hue", new EffectInstantiator() {
            @Override
            public Effect create(EffectsContext context) {
                return new HueEffect(context);
            }
        });
        put("Invert", new EffectInstantiator() {
            @Override
            public Effect create(EffectsContext context) {
                return new InvertEffect(context);
            }
        });
        put("Saturation", new EffectInstantiator() {
            @Override
            public Effect create(EffectsContext context) {
                return new ColorEffect(context);
            }
        });
        put("Solarization", new EffectInstantiator() {
            @Override
            public Effect create(EffectsContext context) {
                return new SolarizationEffect(context);
            }
        });
        // Negative and Invert are separate keys with separate classes, NegativeEffect and
        // InvertEffect.
        put("Negative", new EffectInstantiator() {
            @Override
            public Effect create(EffectsContext context) {
                return new NegativeEffect(context);
            }
        });

        // Popart2 is another name for PopartEffect, alongside the twice-registered Popart1.
        put("Popart2", new EffectInstantiator() {
            @Override
            public Effect create(EffectsContext context) {
                return new PopartEffect(context);
            }
        });
        // ColorEye and ColorEyeOval build different classes; ZoomEye further down is yet another
        // separate class.
        put("ColorEye", new EffectInstantiator() {
            @Override
            public Effect create(EffectsContext context) {
                return new ColorEyeEffect(context);
            }
        });
        // AdjustTool builds AdjustToolEffect; like every entry, it is constructed with the context
        // only and receives its settings later in createEffect.
        put("AdjustTool", new EffectInstantiator() {
            @Override
            public Effect create(EffectsContext context) {
                return new AdjustToolEffect(context);
            }
        });
        put("ColorEyeOval", new EffectInstantiator() {
            @Override
            public Effect create(EffectsContext context) {
                return new ColorEyeOvalEffect(context);
            }
        });

        // TinyPlanet, AutoColorCorrection and Mask each map to one class of matching name.
        put("TinyPlanet", new EffectInstantiator() {
            @Override
            public Effect create(EffectsContext context) {
                return new TinyPlanetEffect(context);
            }
        });
        put("AutoColorCorrection", new EffectInstantiator() {
            @Override
            public Effect create(EffectsContext context) {
                return new AutoColorCorrectionEffect(context);
            }
        });
        put("Mask", new EffectInstantiator() {
            @Override
            public Effect create(EffectsContext context) {
                return new MaskEffect(context);
            }
        });

        // Dispersion and ColoredDots map to DispersionEffect and ColoredDotsEffect.
        put("Dispersion", new EffectInstantiator() {
            @Override
            public Effect create(EffectsContext context) {
                return new DispersionEffect(context);
            }
        });
        put("ColoredDots", new EffectInstantiator() {
            @Override
            public Effect create(EffectsContext context) {
                return new ColoredDotsEffect(context);
            }
        });

        // ColorGrid builds ColorGridEffect, unrelated to the ColorGradient key, which builds
        // ColorGradientEffect.
        put("ColorGrid", new EffectInstantiator() {
            @Override
            public Effect create(EffectsContext context) {
                return new ColorGridEffect(context);
            }
        });
        put("ZoomEye", new EffectInstantiator() {
            @Override
            public Effect create(EffectsContext context) {
                return new ZoomEyeEffect(context);
            }
        });

        // InterweavingStrips builds InterweavingStripsEffect, one class for one key.
        put("InterweavingStrips", new EffectInstantiator() {
            @Override
            public Effect create(EffectsContext context) {
                return new InterweavingStripsEffect(context);
            }
        });

        // Last registration in the initializer; a key added in this block is visible to
        // createEffect as soon as the class has loaded, with no other list to update.
        put("Snow", new EffectInstantiator() {
            @Override
            public Effect create(EffectsContext context) {
                return new SnowEffect(context);
            }
        });

    }};

    /**
     * Builds a named effect in a fixed order: construct with the context, initialize with
     * resources, then configure with options. Every call makes a new object, so effects returned
     * for the same name share no instance through this factory. Example: createEffect("Sepia",
     * ctx, res, opts) finds the Sepia instantiator, builds new SepiaEffect(ctx), applies res and
     * then opts, and returns it.
     */
    @Override
    public Effect createEffect(String name, EffectsContext context, Map<String, Object> resources, Map<String, Object> options) {
        // An unknown name makes get return null, and calling create on it throws
        // NullPointerException, so no effect is built and initialize is never reached. A name with
        // the wrong case, or a null name, fails the same way.
        final Effect effect = creators.get(name).create(context);
        // Resources are applied before options, so whatever initialize does with them is complete
        // before onConfigure runs; if initialize throws, onConfigure is skipped and the new effect
        // is not returned.
        effect.initialize(resources);
        // Options are the last input the effect receives here. Together with the context and
        // resources, they are the only input that can set apart keys sharing a class, such as
        // HDROne and HDRTwo.
        effect.onConfigure(options);
        // The caller receives the effect only after both initialize and onConfigure have returned
        // normally.
        return effect;
    }


}
