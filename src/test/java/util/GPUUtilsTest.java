/*
 * Checks the GPU selection and report methods of GPUUtils against three fixed GPUs, indexed 0 to
 * 2. The expected orders, percentages and free-memory figures all derive from those GPUs' fixed
 * memory and CUDA numbers under each GPUSelectionStrategy.
 */
package util;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

import util.GPUUtils.GPUSelectionStrategy;

/** The GPUs are those of stubs/gpus.csv, reported by the nvidia-smi stand-in first in PATH. */
class GPUUtilsTest {

    @Test
    void leastUsedGpuUnderEachStrategy() {
        assertEquals(1, GPUUtils.getLeastMemoryUsedGPU());
        assertEquals(2, GPUUtils.getLeastCudaUtilizationGPU());
        // Combined use picks GPU 1 at 32.9% over GPU 2 at 38.0%, even though GPU 2 has the lower
        // CUDA use.
        assertEquals(1, GPUUtils.getLeastUsedGPU());
        assertEquals(2, GPUUtils.getMostMemoryAvailableGPU());
        assertEquals(List.of(2, 1), GPUUtils.getNLeastUsedGPUs(2, GPUSelectionStrategy.MEMORY_AVAILABLE));
        // Asking for five GPUs returns only the three that exist, in order of memory use.
        assertEquals(List.of(1, 2, 0), GPUUtils.getNLeastMemoryUsedGPUs(5));
        assertEquals(List.of(2, 1, 0), GPUUtils.getGPUsByCudaUtilization());
    }

    @Test
    void usageAndRankingReportsGiveTheFigures() {
        // Memory use is 2000 / 24564 = 8.14%. The expected combined figures fit 60% memory plus
        // 40% CUDA: 0.6 × 8.14 + 0.4 × 70 = 32.9, and for GPU 2, 0.6 × 50 + 0.4 × 20 = 38.0.
        assertEquals("GPU 1 [NVIDIA GeForce RTX 4090]: 内存 2000/24564MB (8.1%), CUDA利用率: 70.0%, 综合使用率: 32.9%",
                GPUUtils.getGPUUsageInfo(1));
        assertEquals("""
                === GPU排名信息 ===
                综合使用率排名:
                  1. GPU 1: 综合使用率 32.9%
                  2. GPU 2: 综合使用率 38.0%
                  3. GPU 0: 综合使用率 84.9%

                显存使用率排名:
                  1. GPU 1: 显存使用率 8.1%
                  2. GPU 2: 显存使用率 50.0%
                  3. GPU 0: 显存使用率 81.4%

                CUDA利用率排名:
                  1. GPU 2: CUDA利用率 20.0%
                  2. GPU 1: CUDA利用率 70.0%
                  3. GPU 0: CUDA利用率 90.0%

                可用显存排名:
                  1. GPU 2: 可用显存 40960MB
                  2. GPU 1: 可用显存 22564MB
                  3. GPU 0: 可用显存 4564MB

                """, GPUUtils.getGPURankingInfo());
    }
}
