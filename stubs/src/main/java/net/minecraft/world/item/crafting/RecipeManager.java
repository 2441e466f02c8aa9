// Stand-in for Minecraft's recipe manager: reads each loaded mod's data/<modid>/recipe/*.json by its serializer type.
package net.minecraft.world.item.crafting;

import java.io.IOException;
import java.io.Reader;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.FileSystemNotFoundException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

public final class RecipeManager {
    private final List<RecipeHolder<?>> recipes = new ArrayList<>();

    public RecipeManager(Collection<String> mods) {
        for (String mod : mods) {
            try {
                var urls = RecipeManager.class.getClassLoader().getResources("data/" + mod + "/recipe");
                while (urls.hasMoreElements()) read(mod, urls.nextElement().toURI());
            } catch (IOException | URISyntaxException exception) {
                throw new IllegalStateException("Could not read recipes of " + mod, exception);
            }
        }
    }

    private void read(String mod, URI uri) throws IOException {
        Path dir;
        try {
            dir = Path.of(uri);
        } catch (FileSystemNotFoundException exception) {
            dir = FileSystems.newFileSystem(uri, Map.of()).provider().getPath(uri);
        }
        // Only files directly in the folder are read; Minecraft also reads recipes in subfolders,
        // naming them by their path.
        try (Stream<Path> files = Files.list(dir)) {
            for (Path file : files.filter(path -> path.toString().endsWith(".json")).sorted().toList()) {
                JsonObject json;
                try (Reader reader = Files.newBufferedReader(file)) {
                    json = JsonParser.parseReader(reader).getAsJsonObject();
                }
                String name = file.getFileName().toString();
                RecipeSerializer<?> serializer = BuiltInRegistries.RECIPE_SERIALIZER.get(ResourceLocation.parse(json.get("type").getAsString()));
                // Fails the whole load here; Minecraft logs a bad recipe and skips it.
                if (serializer == null) throw new IllegalStateException("Unknown recipe serializer in " + file);
                recipes.add(new RecipeHolder<>(ResourceLocation.fromNamespaceAndPath(mod, name.substring(0, name.length() - 5)), serializer.fromJson(json)));
            }
        }
    }

    public Collection<RecipeHolder<?>> getRecipes() { return List.copyOf(recipes); }

    public Optional<CraftingRecipe> getRecipeFor(CraftingInput input, Level level) {
        return recipes.stream().map(RecipeHolder::value).filter(CraftingRecipe.class::isInstance).map(CraftingRecipe.class::cast)
                .filter(recipe -> recipe.canCraftInDimensions(input.width(), input.height()) && recipe.matches(input, level)).findFirst();
    }
}
