/*
 * Picks and ranks NVIDIA GPUs by load, taking a fresh reading from nvidia-smi on every public
 * call. getGPUInfo runs the command and passes each CSV output line to parseGPUInfo. That method
 * builds an immutable GPUInfo with memory usage and a weighted combined usage already worked out.
 * getLeastUsedGPU takes the minimum of that list under the chosen strategy, or the maximum for
 * free memory. getGPUsByUsage sorts the whole list into GPU indices, and the N-best, usage-string
 * and ranking methods build on it. Failures are printed to stderr and become -1, an empty list or
 * a message string instead of being thrown.
 */
package util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

public class GPUUtils {
    
    // GPU选择策略
    public enum GPUSelectionStrategy {
        MEMORY_USAGE,      // 基于内存使用率
        CUDA_UTILIZATION,  // 基于CUDA利用率
        COMBINED_USAGE,    // 基于综合使用率（内存+CUDA）
        MEMORY_AVAILABLE   // 基于可用内存量
    }
    
    // 权重配置
    private static final double MEMORY_WEIGHT = 0.6;    // 内存使用率权重
    /**
     * The two weights add up to 1.0, so when both inputs are percentages the combined usage also
     * stays in the 0–100 range; changing one without the other shifts that scale.
     */
    private static final double UTILIZATION_WEIGHT = 0.4; // CUDA利用率权重
    
    /**
     * 基于指定策略返回最空闲的GPU
     * @return 最空闲GPU的索引，如果找不到则返回-1
     */
    public static int getLeastUsedGPU(GPUSelectionStrategy strategy) {
        // Any exception from running or reading nvidia-smi, including a non-zero exit code, lands
        // in the catch below and yields -1, the same value returned when no GPU is listed.
        try {
            List<GPUInfo> gpuInfos = getGPUInfo();
            if (gpuInfos.isEmpty()) {
                return -1;
            }
            
            Optional<GPUInfo> leastUsed;
            // Stream.min and Stream.max keep the first of equal elements, so ties go to the GPU
            // listed earliest by nvidia-smi. MEMORY_AVAILABLE is the only strategy that picks the
            // largest value. A null strategy throws at the switch and also ends as -1.
            switch (strategy) {
                case MEMORY_USAGE:
                    leastUsed = gpuInfos.stream()
                            .min(Comparator.comparingDouble(GPUInfo::getMemoryUsage));
                    break;
                case CUDA_UTILIZATION:
                    leastUsed = gpuInfos.stream()
                            .min(Comparator.comparingDouble(GPUInfo::getGpuUtilization));
                    break;
                case MEMORY_AVAILABLE:
                    leastUsed = gpuInfos.stream()
                            .max(Comparator.comparingDouble(GPUInfo::getMemoryFree));
                    break;
                case COMBINED_USAGE:
                default:
                    leastUsed = gpuInfos.stream()
                            .min(Comparator.comparingDouble(GPUInfo::getCombinedUsage));
                    break;
            }
            
            // Returns the index field reported by nvidia-smi, not the position in the list.
            return leastUsed.map(GPUInfo::getIndex).orElse(-1);
            
        } catch (Exception e) {
            System.err.println(""+e.getMessage());
            return -1;
        }
    }
    
    /**
     * 基于内存使用率返回最空闲的GPU
     */
    public static int getLeastMemoryUsedGPU() {
        return getLeastUsedGPU(GPUSelectionStrategy.MEMORY_USAGE);
    }
    
    /**
     * 基于CUDA利用率返回最空闲的GPU
     */
    public static int getLeastCudaUtilizationGPU() {
        return getLeastUsedGPU(GPUSelectionStrategy.CUDA_UTILIZATION);
    }
    
    /**
     * 基于综合使用率（内存+CUDA）返回最空闲的GPU（默认策略）
     */
    public static int getLeastUsedGPU() {
        return getLeastUsedGPU(GPUSelectionStrategy.COMBINED_USAGE);
    }
    
    /**
     * 返回可用内存最多的GPU
     */
    public static int getMostMemoryAvailableGPU() {
        return getLeastUsedGPU(GPUSelectionStrategy.MEMORY_AVAILABLE);
    }
    
    /**
     * 返回按指定策略排序的GPU列表（最空闲的在前）
     */
    public static List<Integer> getGPUsByUsage(GPUSelectionStrategy strategy) {
        // Created before the try so that a failed query returns an empty list instead of
        // propagating; entries are added only after sorting, so a failure never leaves a partial
        // result.
        List<Integer> sortedGpus = new ArrayList<>();
        
        try {
            List<GPUInfo> gpuInfos = getGPUInfo();
            
            Comparator<GPUInfo> comparator;
            switch (strategy) {
                case MEMORY_USAGE:
                    comparator = Comparator.comparingDouble(GPUInfo::getMemoryUsage);
                    break;
                case CUDA_UTILIZATION:
                    comparator = Comparator.comparingDouble(GPUInfo::getGpuUtilization);
                    break;
                case MEMORY_AVAILABLE:
                    // Reversed so the GPU with the most free memory comes first, matching the
                    // other strategies where the smallest value is best.
                    comparator = Comparator.comparingDouble(GPUInfo::getMemoryFree).reversed();
                    break;
                case COMBINED_USAGE:
                default:
                    comparator = Comparator.comparingDouble(GPUInfo::getCombinedUsage);
                    break;
            }
            
            // List.sort is stable, so GPUs with equal keys keep nvidia-smi's order. Example with
            // combined usage: GPU0 at 35.0, GPU1 at 12.5 and GPU2 at 35.0 sort to [1, 0, 2].
            gpuInfos.sort(comparator);
            
            for (GPUInfo info : gpuInfos) {
                sortedGpus.add(info.getIndex());
            }
            
        } catch (Exception e) {
            System.err.println(""+e.getMessage());
        }
        
        return sortedGpus;
    }
    
    /**
     * 返回按显存使用率排序的GPU列表（最空闲的在前）
     */
    public static List<Integer> getGPUsByMemoryUsage() {
        return getGPUsByUsage(GPUSelectionStrategy.MEMORY_USAGE);
    }
    
    /**
     * 返回按CUDA利用率排序的GPU列表（最空闲的在前）
     */
    public static List<Integer> getGPUsByCudaUtilization() {
        return getGPUsByUsage(GPUSelectionStrategy.CUDA_UTILIZATION);
    }
    
    /**
     * 返回按可用内存排序的GPU列表（可用内存最多的在前）
     */
    public static List<Integer> getGPUsByMemoryAvailable() {
        return getGPUsByUsage(GPUSelectionStrategy.MEMORY_AVAILABLE);
    }
    
    /**
     * 返回指定数量的最空闲GPU（基于指定策略）
     */
    public static List<Integer> getNLeastUsedGPUs(int n, GPUSelectionStrategy strategy) {
        // Each call runs nvidia-smi again through getGPUsByUsage, so a failed query gives an empty
        // list here too.
        List<Integer> allGpus = getGPUsByUsage(strategy);
        
        // With n at or above the GPU count the full list is returned; n of 0 gives an empty list
        // and a negative n makes subList throw. Example: ranking [1, 0, 2] with n = 2 returns [1,
        // 0], a view backed by the freshly built list.
        if (n >= allGpus.size()) {
            return allGpus;
        }
        
        return allGpus.subList(0, n);
    }
    
    /**
     * 返回指定数量的最空闲GPU（基于内存使用率）
     */
    public static List<Integer> getNLeastMemoryUsedGPUs(int n) {
        return getNLeastUsedGPUs(n, GPUSelectionStrategy.MEMORY_USAGE);
    }
    
    /**
     * 返回指定数量的最空闲GPU（基于CUDA利用率）
     */
    public static List<Integer> getNLeastCudaUtilizationGPUs(int n) {
        return getNLeastUsedGPUs(n, GPUSelectionStrategy.CUDA_UTILIZATION);
    }
    
    /**
     * 获取指定GPU的使用率信息
     */
    public static String getGPUUsageInfo(int gpuIndex) {
        try {
            List<GPUInfo> gpuInfos = getGPUInfo();
            
            for (GPUInfo info : gpuInfos) {
                if (info.getIndex() == gpuIndex) {
                    // Example: index 0 with 6000 of 24000 used and 50% utilization prints memory
                    // 25.0% and combined 0.6 × 25 + 0.4 × 50 = 35.0%.
                    return String.format("GPU %d [%s]: 内存 %.0f/%.0fMB (%.1f%%), CUDA利用率: %.1f%%, 综合使用率: %.1f%%",
                            info.getIndex(), 
                            info.getName(),
                            info.getMemoryUsed(),
                            info.getMemoryTotal(),
                            info.getMemoryUsage(),
                            info.getGpuUtilization(),
                            info.getCombinedUsage());
                }
            }
            
        } catch (Exception e) {
            return ""+e.getMessage();
        }
        
        // Reached when no reported GPU has this index, and only the number itself is returned. A
        // failed query returns the exception message instead, so the formatted line appears only
        // when the index was found.
        return ""+gpuIndex;
    }
    
    /**
     * 获取所有GPU的排名信息
     */
    public static String getGPURankingInfo() {
        StringBuilder sb = new StringBuilder();
        sb.append("=== GPU排名信息 ===\n");
        
        try {
            // This snapshot supplies the displayed values, while each getGPUsByUsage call below
            // runs nvidia-smi again to get the order. One ranking report therefore starts five
            // queries, and a GPU missing from this snapshot is silently left out of a ranking.
            List<GPUInfo> gpuInfos = getGPUInfo();
            String[] strategies = {"综合使用率排名", 
                                 "显存使用率排名", 
                                 "CUDA利用率排名", 
                                 "可用显存排名"};
            // The titles and these enums are parallel arrays read with the same i, so they must
            // keep the same order and length.
            GPUSelectionStrategy[] strategyEnums = {
                GPUSelectionStrategy.COMBINED_USAGE,
                GPUSelectionStrategy.MEMORY_USAGE,
                GPUSelectionStrategy.CUDA_UTILIZATION,
                GPUSelectionStrategy.MEMORY_AVAILABLE
            };
            
            for (int i = 0; i < strategies.length; i++) {
                sb.append(strategies[i]).append(":\n");
                List<Integer> rankedGpus = getGPUsByUsage(strategyEnums[i]);
                
                for (int j = 0; j < rankedGpus.size(); j++) {
                    int gpuIndex = rankedGpus.get(j);
                    for (GPUInfo info : gpuInfos) {
                        if (info.getIndex() == gpuIndex) {
                            String value;
                            switch (strategyEnums[i]) {
                                case MEMORY_USAGE:
                                    value = String.format("显存使用率 %.1f%%", info.getMemoryUsage());
                                    break;
                                case CUDA_UTILIZATION:
                                    value = String.format("CUDA利用率 %.1f%%", info.getGpuUtilization());
                                    break;
                                case MEMORY_AVAILABLE:
                                    value = String.format("可用显存 %.0fMB", info.getMemoryFree());
                                    break;
                                case COMBINED_USAGE:
                                default:
                                    value = String.format("综合使用率 %.1f%%", info.getCombinedUsage());
                                    break;
                            }
                            // Rank numbers are 1-based (j + 1); the break stops scanning the
                            // snapshot once the matching entry is found.
                            sb.append(String.format("  %d. GPU %d: %s\n", 
                                                   j + 1, gpuIndex, value));
                            break;
                        }
                    }
                }
                sb.append("\n");
            }
            
        } catch (Exception e) {
            // Only the first query can reach here, since getGPUsByUsage handles its own errors, so
            // the result is the header followed by the message.
            sb.append("获取GPU排名信息失败: ").append(e.getMessage());
        }
        
        return sb.toString();
    }
    
    /**
     * Runs nvidia-smi once, asking for six comma-separated fields per GPU with no header row and
     * no units, so each output line maps straight onto parseGPUInfo's fields. Lines that fail to
     * parse are dropped, so the list can be shorter than the GPU count, or empty.
     */
    private static List<GPUInfo> getGPUInfo() throws IOException, InterruptedException {
        List<GPUInfo> gpuInfos = new ArrayList<>();
        
        Process process = Runtime.getRuntime().exec(
            "nvidia-smi --query-gpu=index,name,memory.total,memory.used,memory.free,utilization.gpu " +
            "--format=csv,noheader,nounits");
        
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(process.getInputStream()))) {
            
            String line;
            int lineNumber = 0;
            // All standard output is read before waitFor, so the process is not left blocked on a
            // full pipe while this thread waits. lineNumber counts every line from 0, parsed or
            // not.
            while ((line = reader.readLine()) != null) {
                GPUInfo gpuInfo = parseGPUInfo(line, lineNumber);
                if (gpuInfo != null) {
                    gpuInfos.add(gpuInfo);
                }
                lineNumber++;
            }
        }
        
        // A non-zero exit code turns even successfully parsed lines into a failure, since the
        // IOException discards the list.
        int exitCode = process.waitFor();
        if (exitCode != 0) {
            throw new IOException("nvidia-smi命令执行失败，退出码: " + exitCode);
        }
        
        return gpuInfos;
    }
    
    /**
     * Returns null instead of throwing for short or unparsable lines, so one bad line never aborts
     * the whole query.
     */
    private static GPUInfo parseGPUInfo(String line, int lineNumber) {
        try {
            String cleanedLine = line.trim();
            
            // Collapsing runs of whitespace lets the split on a comma plus single space still work
            // when fields are padded with extra spaces.
            cleanedLine = cleanedLine.replaceAll("\\s+", " ");
            
            String[] parts = cleanedLine.split(", ");
            // Fewer than six fields means the line is not a GPU record; any extra fields are
            // ignored.
            if (parts.length < 6) {
                return null;
            }
            
            int index = Integer.parseInt(parts[0].trim());
            String name = parts[1].trim();
            double memoryTotal = Double.parseDouble(parts[2].trim());
            double memoryUsed = Double.parseDouble(parts[3].trim());
            double memoryFree = Double.parseDouble(parts[4].trim());
            double gpuUtilization = Double.parseDouble(parts[5].trim());
            
            // 计算使用率
            double memoryUsage = (memoryUsed / memoryTotal) * 100;
            // Memory usage is a percentage of total: 6000 used of 24000 gives 25.0, and with 50%
            // utilization the combined score is 0.6 × 25 + 0.4 × 50 = 35.0. A total of 0 gives
            // Infinity or NaN in double arithmetic, not an exception, and Double.compare then
            // sorts such a GPU after all others.
            double combinedUsage = (memoryUsage * MEMORY_WEIGHT) + 
                                  (gpuUtilization * UTILIZATION_WEIGHT);
            
            return new GPUInfo(index, name, memoryTotal, memoryUsed, memoryFree,
                             memoryUsage, gpuUtilization, combinedUsage);
            
        } catch (Exception e) {
            System.err.println("解析GPU信息失败 (行 " + lineNumber + "): " + line);
            return null;
        }
    }
    
    /**
     * Immutable record of one GPU from a single nvidia-smi line; memoryUsage and combinedUsage are
     * stored as computed by parseGPUInfo, not recomputed from the other fields.
     */
    private static class GPUInfo {
        private final int index;
        private final String name;
        private final double memoryTotal;
        private final double memoryUsed;
        private final double memoryFree;
        private final double memoryUsage;      // 内存使用率（百分比）
        private final double gpuUtilization;   // CUDA利用率（百分比）
        private final double combinedUsage;    // 综合使用率
        
        public GPUInfo(int index, String name, double memoryTotal, double memoryUsed,
                      double memoryFree, double memoryUsage, double gpuUtilization,
                      double combinedUsage) {
            this.index = index;
            this.name = name;
            this.memoryTotal = memoryTotal;
            this.memoryUsed = memoryUsed;
            this.memoryFree = memoryFree;
            this.memoryUsage = memoryUsage;
            this.gpuUtilization = gpuUtilization;
            this.combinedUsage = combinedUsage;
        }
        
        public int getIndex() { return index; }
        public String getName() { return name; }
        public double getMemoryTotal() { return memoryTotal; }
        public double getMemoryUsed() { return memoryUsed; }
        public double getMemoryFree() { return memoryFree; }
        public double getMemoryUsage() { return memoryUsage; }
        public double getGpuUtilization() { return gpuUtilization; }
        public double getCombinedUsage() { return combinedUsage; }
    }
    
    // 测试方法
    public static void main(String[] args) {
        System.out.println("=== GPU使用率检测工具 ===\n");
        
        // 显示排名信息
        System.out.println(GPUUtils.getGPURankingInfo());
        
        System.out.println("");
        
        // 测试不同策略
        System.out.println("综合使用率最低: GPU " + GPUUtils.getLeastUsedGPU());
        System.out.println("内存使用率最低: GPU " + GPUUtils.getLeastMemoryUsedGPU());
        System.out.println("" + GPUUtils.getLeastCudaUtilizationGPU());
        System.out.println("可用内存最多: GPU " + GPUUtils.getMostMemoryAvailableGPU());
        
        System.out.println("\n=== 多GPU推荐 ===");
        System.out.println("综合使用率最低的2个GPU: " + GPUUtils.getNLeastUsedGPUs(2, GPUSelectionStrategy.COMBINED_USAGE));
        System.out.println("内存使用率最低的2个GPU: " + GPUUtils.getNLeastMemoryUsedGPUs(2));
        System.out.println("CUDA利用率最低的2个GPU: " + GPUUtils.getNLeastCudaUtilizationGPUs(2));
        
        System.out.println("\n=== 所有GPU详细信息 ===");
        try {
            List<GPUInfo> gpuInfos = getGPUInfo();
            for (GPUInfo info : gpuInfos) {
                System.out.println(GPUUtils.getGPUUsageInfo(info.getIndex()));
            }
        } catch (Exception e) {
            System.err.println(""+e.getMessage());
        }
    }
}
